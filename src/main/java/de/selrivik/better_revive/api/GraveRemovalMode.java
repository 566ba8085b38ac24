/*
 * Choices passed to GraveService.remove that decide what happens to a grave's contents.
 */
package de.selrivik.better_revive.api;

public enum GraveRemovalMode {
    DROP_CONTENTS,
    DISCARD_CONTENTS,
    CONVERT_TO_PUBLIC_COLLECTION
}
