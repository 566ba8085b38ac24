/*
 * Two grave access modes: restricted to the owner, or public.
 */
package de.selrivik.better_revive.api;

public enum GraveAccessMode { OWNER_ONLY, PUBLIC }
