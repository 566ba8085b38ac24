/*
 * Outcome of a grave operation: a status, a message and, on success, the resulting snapshot.
 */
package de.selrivik.better_revive.api;

import java.util.Optional;

public record GraveOperationResult(Status status, String message, GraveSnapshot grave) {
    public enum Status {
        SUCCESS,
        NOT_FOUND,
        CHUNK_UNAVAILABLE,
        INVALID_REQUEST,
        REVISION_CONFLICT,
        ACCESS_DENIED,
        CANCELLED_BY_ADDON,
        FAILED
    }

    public GraveOperationResult {
        // A null message becomes empty, so callers can print it without a null check.
        message = message == null ? "" : message;
    }

    public boolean successful() { return status == Status.SUCCESS; }
    public Optional<GraveSnapshot> graveOptional() { return Optional.ofNullable(grave); }

    public static GraveOperationResult success(GraveSnapshot grave) {
        return new GraveOperationResult(Status.SUCCESS, "", grave);
    }

    public static GraveOperationResult failure(Status status, String message) {
        // Failures carry no snapshot, so graveOptional() is empty for them.
        return new GraveOperationResult(status, message, null);
    }
}
