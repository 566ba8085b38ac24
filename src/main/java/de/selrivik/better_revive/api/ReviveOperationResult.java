/*
 * Outcome of a downed-player revive: a status plus a message that is never null. Only SUCCESS
 * counts as successful.
 */
package de.selrivik.better_revive.api;

public record ReviveOperationResult(Status status, String message) {
    public enum Status { SUCCESS, NOT_DOWNED, GRAVE_NOT_FOUND, COOLDOWN_ACTIVE, NO_SAFE_DESTINATION, CANCELLED_BY_ADDON, INVALID_REQUEST, FAILED }
    /**
     * A null message becomes empty, the same as in the other result records.
     */
    public ReviveOperationResult { message = message == null ? "" : message; }
    public boolean successful() { return status == Status.SUCCESS; }
    public static ReviveOperationResult success() { return new ReviveOperationResult(Status.SUCCESS, ""); }
    public static ReviveOperationResult failure(Status status, String message) { return new ReviveOperationResult(status, message); }
}
