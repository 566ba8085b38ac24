/*
 * Validated arguments for reviving a permanently dead player. The four required values go into
 * builder(), and the optional helper, method ID, health, food and cooldown are set on the Builder.
 * All checks run once in the private constructor that build() calls. A request that exists has
 * therefore passed every rule, and its destination is an immutable position.
 */
package de.selrivik.better_revive.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class PermanentReviveRequest {
    private final MinecraftServer server;
    private final UUID targetId;
    private final ServerPlayer helper;
    private final ResourceKey<Level> destinationDimension;
    private final BlockPos destination;
    private final String methodId;
    private final float health;
    private final int foodLevel;
    private final int cooldownSeconds;

    /**
     * Every check runs here, so build() throws IllegalArgumentException at the first rule that
     * fails and no invalid request is ever created.
     */
    private PermanentReviveRequest(Builder builder) {
        if (builder.server == null) throw new IllegalArgumentException("server must not be null");
        if (builder.targetId == null) throw new IllegalArgumentException("targetId must not be null");
        if (builder.destinationDimension == null) throw new IllegalArgumentException("destinationDimension must not be null");
        if (builder.destination == null) throw new IllegalArgumentException("destination must not be null");
        // methodId has no default, so it must always be set. For example, "a:b" passes, "ab" fails
        // for lacking a colon, and any ID of 129 characters fails on length.
        if (builder.methodId == null || builder.methodId.isBlank() || !builder.methodId.contains(":") || builder.methodId.length() > 128) throw new IllegalArgumentException("methodId must be a namespaced ID containing at most 128 characters");
        // NaN, infinity, zero and negative values are rejected, while the default of 1.0F passes.
        if (!Float.isFinite(builder.health) || builder.health <= 0.0F) throw new IllegalArgumentException("health must be finite and greater than zero");
        // Food level is inclusive on both ends, so 0 and 20 pass and 21 fails. The default is 6.
        if (builder.foodLevel < 0 || builder.foodLevel > 20) throw new IllegalArgumentException("foodLevel must be between 0 and 20");
        // Zero, the default, means no cooldown and is allowed.
        if (builder.cooldownSeconds < 0) throw new IllegalArgumentException("cooldownSeconds must not be negative");
        this.server = builder.server;
        this.targetId = builder.targetId;
        // The helper is not checked and may stay null.
        this.helper = builder.helper;
        this.destinationDimension = builder.destinationDimension;
        // A mutable position given to the builder is frozen, so later changes by the caller do not
        // move the destination.
        this.destination = builder.destination.immutable();
        this.methodId = builder.methodId;
        this.health = builder.health;
        this.foodLevel = builder.foodLevel;
        this.cooldownSeconds = builder.cooldownSeconds;
    }

    /**
     * The null checks for these four values are deferred to build(), so passing null here does not
     * fail at once.
     */
    public static Builder builder(MinecraftServer server, UUID targetId, ResourceKey<Level> dimension, BlockPos destination) { return new Builder(server, targetId, dimension, destination); }
    public MinecraftServer server() { return server; }
    public UUID targetId() { return targetId; }
    public ServerPlayer helper() { return helper; }
    public ResourceKey<Level> destinationDimension() { return destinationDimension; }
    public BlockPos destination() { return destination; }
    public String methodId() { return methodId; }
    public float health() { return health; }
    public int foodLevel() { return foodLevel; }
    public int cooldownSeconds() { return cooldownSeconds; }

    /**
     * Single-use mutable holder. Its setters return the builder for chaining and do not validate.
     */
    public static final class Builder {
        private final MinecraftServer server;
        private final UUID targetId;
        private final ResourceKey<Level> destinationDimension;
        private final BlockPos destination;
        private ServerPlayer helper;
        private String methodId;
        /**
         * These defaults, 1 health, 6 food and no cooldown, already satisfy the constructor's
         * rules.
         */
        private float health = 1.0F;
        private int foodLevel = 6;
        private int cooldownSeconds;

        private Builder(MinecraftServer server, UUID targetId, ResourceKey<Level> dimension, BlockPos destination) {
            this.server = server;
            this.targetId = targetId;
            this.destinationDimension = dimension;
            this.destination = destination;
        }

        public Builder helper(ServerPlayer value) { this.helper = value; return this; }
        public Builder methodId(String value) { this.methodId = value; return this; }
        public Builder health(float value) { this.health = value; return this; }
        public Builder foodLevel(int value) { this.foodLevel = value; return this; }
        public Builder cooldownSeconds(int value) { this.cooldownSeconds = value; return this; }
        /**
         * Throws IllegalArgumentException if any field breaks a rule.
         */
        public PermanentReviveRequest build() { return new PermanentReviveRequest(this); }
    }
}
