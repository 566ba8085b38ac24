/*
 * Capture handle that exposes the captured snapshot and has separate commit and rollback steps.
 */
package de.selrivik.better_revive.api;

public interface AddonInventoryTransaction {
    AddonInventorySnapshot snapshot();
    void rollback() throws Exception;
    void commit() throws Exception;
}
