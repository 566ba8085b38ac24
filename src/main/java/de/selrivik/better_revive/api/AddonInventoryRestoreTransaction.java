/*
 * Declares a restore handle with separate commit and rollback steps, both allowed to throw.
 */
package de.selrivik.better_revive.api;

public interface AddonInventoryRestoreTransaction {
    void rollback() throws Exception;
    void commit() throws Exception;
}
