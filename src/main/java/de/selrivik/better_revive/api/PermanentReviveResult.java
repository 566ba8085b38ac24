/*
 * Outcome of a permanent revive: a required status and a message that is never null. Both SUCCESS
 * and QUEUED_FOR_LOGIN count as success.
 */
package de.selrivik.better_revive.api;

public record PermanentReviveResult(Status status, String message) {
    public enum Status { SUCCESS, QUEUED_FOR_LOGIN, NOT_PERMANENTLY_DEAD, ALREADY_PENDING, NO_SAFE_DESTINATION, INVALID_REQUEST, FAILED }

    public PermanentReviveResult {
        if (status == null) throw new IllegalArgumentException("status must not be null");
        message = message == null ? "" : message;
    }

    /**
     * A revive queued until the player logs in still counts as successful. queued() tells it apart
     * from an immediate one.
     */
    public boolean successful() { return status == Status.SUCCESS || status == Status.QUEUED_FOR_LOGIN; }
    public boolean queued() { return status == Status.QUEUED_FOR_LOGIN; }
    public static PermanentReviveResult success() { return new PermanentReviveResult(Status.SUCCESS, ""); }
    public static PermanentReviveResult queuedForLogin() { return new PermanentReviveResult(Status.QUEUED_FOR_LOGIN, ""); }
    /**
     * failure() refuses both success statuses, so successful results can only come from success()
     * and queuedForLogin().
     */
    public static PermanentReviveResult failure(Status status, String message) { if (status == Status.SUCCESS || status == Status.QUEUED_FOR_LOGIN) throw new IllegalArgumentException("Use success factories for successful statuses"); return new PermanentReviveResult(status, message); }
}
