/*
 * Defines the packets exchanged over one Forge SimpleChannel and registers them. Each nested
 * record is one message: it carries its own type key and a StreamCodec whose writer puts the
 * fields on the wire in a fixed order and whose reader takes them back in that same order. init
 * attaches each record to the channel with a direction and a handler method that runs on the main
 * thread, then builds the channel. It does this work once, and both send methods call it first, so
 * the first send registers the channel if nothing did earlier. Several records pass their strings
 * through bounded in compact constructors, which turns null into empty text and trims long text
 * before encoding.
 */
package de.selrivik.better_revive.network;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.client.ClientPayloadHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/**
 * Has only static members and nested records; handler classes read the records' components, and
 * the two send methods accept any of the records as a plain Object.
 */
public class ModNetworking {
    /**
     * The channel carries every message registered in init under one name. The protocol version
     * number describes the wire layout of the records below, so a change to any codec's field
     * order or encodings belongs with a new number here.
     */
    private static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("better_revive", "main"))
            .networkProtocolVersion(4).simpleChannel();

    /**
     * Guards init against repeated registration. It is read and written only inside the
     * synchronized init, so it needs no volatile modifier.
     */
    private static boolean initialized;

    /**
     * Server-to-client message, registered PLAY_TO_CLIENT in init and handled by
     * ClientPayloadHandler.handleReviveOffer. On the wire it is a 16-byte UUID, a VarInt tier, a
     * name of at most 64 characters and a VarInt seconds value.
     */
    public record ReviveOfferPayload(UUID offerId, int tier, String helperName, int expiresInSeconds) implements CustomPacketPayload {
        /**
         * The namespace and path form the type key; each record in this class uses a distinct path
         * under better_revive.
         */
        public static final Type<ReviveOfferPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "revive_offer"));
        /**
         * The writer and reader must list the fields in the same order and with the same
         * encodings, because the reader takes bytes by position with no field tags. Swapping tier
         * and expiresInSeconds in only one of them would silently exchange the two numbers.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ReviveOfferPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.offerId);
                    buf.writeVarInt(payload.tier);
                    // writeUtf enforces the 64-character limit by throwing rather than truncating,
                    // and no constructor here trims helperName, so the sender must keep it within
                    // 64 characters. The reader applies the same limit through readUtf(64).
                    buf.writeUtf(payload.helperName, 64);
                    buf.writeVarInt(payload.expiresInSeconds);
                },
                buf -> new ReviveOfferPayload(buf.readUUID(), buf.readVarInt(), buf.readUtf(64), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // Returning the shared static ID gives every instance of the record the same type key.
            return ID;
        }
    }

    /**
     * Client-to-server message handled by ServerPacketHandler.handleReviveAnswer. It encodes to 17
     * bytes: one for the boolean and sixteen for the UUID, which is written as two longs.
     */
    public record ReviveAnswerPayload(boolean accepted, UUID offerId) implements CustomPacketPayload {
        public static final Type<ReviveAnswerPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "revive_answer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ReviveAnswerPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeBoolean(payload.accepted);
                    buf.writeUUID(payload.offerId);
                },
                buf -> new ReviveAnswerPayload(buf.readBoolean(), buf.readUUID())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * A message with no data at all, sent to the client and handled by handleReviveRejected.
     */
    public record ReviveRejectedPayload() implements CustomPacketPayload {
        /**
         * Must stay declared before CODEC. Static fields initialise in source order, so
         * StreamCodec.unit captures this instance only if it already exists; moved below CODEC,
         * the codec would capture null.
         */
        public static final ReviveRejectedPayload INSTANCE = new ReviveRejectedPayload();

        public static final Type<ReviveRejectedPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "revive_rejected"));
        /**
         * A unit codec writes no bytes and decodes to INSTANCE, so the message is a pure signal.
         * Because the record has no components, any two instances are equal anyway.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ReviveRejectedPayload> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client reply handled by handleGraveContentsResponse. It bundles a text block, a
     * flag, a UUID, a block position, a dimension string, a countdown and a second text field.
     */
    public record GraveContentsResponsePayload(
            String contents,
            boolean locationOnly,
            UUID markerId,
            int x,
            int y,
            int z,
            String dimension,
            int remainingSeconds,
            String missingAddonIds
    ) implements CustomPacketPayload {

        /**
         * Normalises values before they are stored. This happens on both the sending and the
         * receiving side, since the codec reader also calls this constructor. Null strings become
         * empty and long strings are cut, so a 30005-character contents keeps its first 30000. A
         * remainingSeconds below -1 is raised to -1, so -7 becomes -1, while -1 and 0 stay as they
         * are.
         */
        public GraveContentsResponsePayload {
            contents = bounded(contents, 30000);
            dimension = bounded(dimension, 256);
            remainingSeconds = Math.max(-1, remainingSeconds);
            missingAddonIds = bounded(missingAddonIds, 4096);
        }

        public static final Type<GraveContentsResponsePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "grave_contents_response"));
        /**
         * The writer's limits equal the constructor's trims, so a constructed payload passes
         * writeUtf. For contents, the reader calls readUtf() without a limit, which accepts up to
         * the default 32767 characters; the constructor then trims the result to 30000 again.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GraveContentsResponsePayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.contents, 30000);
                    buf.writeBoolean(payload.locationOnly);
                    buf.writeUUID(payload.markerId);
                    // x, y and z go out as fixed four-byte ints, so a negative coordinate costs
                    // four bytes where a VarInt would take five.
                    buf.writeInt(payload.x);
                    buf.writeInt(payload.y);
                    buf.writeInt(payload.z);
                    buf.writeUtf(payload.dimension, 256);
                    // remainingSeconds is a VarInt, and the constructor's floor of -1 means it can
                    // be negative: -1 encodes in five bytes, while values from 0 to 127 take one.
                    buf.writeVarInt(payload.remainingSeconds);
                    buf.writeUtf(payload.missingAddonIds, 4096);
                },
                buf -> new GraveContentsResponsePayload(buf.readUtf(), buf.readBoolean(), buf.readUUID(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readUtf(256), buf.readVarInt(), buf.readUtf(4096))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client position as three full-precision doubles, 24 bytes in total, handled by
     * handleReviveEffect.
     */
    public record ReviveEffectPayload(double x, double y, double z) implements CustomPacketPayload {
        public static final Type<ReviveEffectPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "revive_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ReviveEffectPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeDouble(payload.x);
                    buf.writeDouble(payload.y);
                    buf.writeDouble(payload.z);
                },
                buf -> new ReviveEffectPayload(buf.readDouble(), buf.readDouble(), buf.readDouble())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client-to-server message carrying only a UUID, handled by
     * ServerPacketHandler.handleGraveDissolve.
     */
    public record GraveDissolvePayload(UUID markerId) implements CustomPacketPayload {
        public static final Type<GraveDissolvePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "grave_dissolve"));
        public static final StreamCodec<RegistryFriendlyByteBuf, GraveDissolvePayload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUUID(payload.markerId),
                buf -> new GraveDissolvePayload(buf.readUUID())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client message with two VarInt second counts, handled by handleDownedEnter.
     */
    public record DownedEnterPayload(
            int cooldownSeconds,
            int graveDurationSeconds
    ) implements CustomPacketPayload {
        public static final Type<DownedEnterPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "downed_enter"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DownedEnterPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.cooldownSeconds);
                    buf.writeVarInt(payload.graveDurationSeconds);
                },
                buf -> new DownedEnterPayload(buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Empty client-to-server message handled by handleDownedRespawnRequest. As with the other
     * empty records, INSTANCE has to be declared before CODEC so the unit codec does not capture
     * null.
     */
    public record DownedRespawnRequestPayload() implements CustomPacketPayload {
        public static final DownedRespawnRequestPayload INSTANCE = new DownedRespawnRequestPayload();

        public static final Type<DownedRespawnRequestPayload> ID = new Type<>(
                Identifier.fromNamespaceAndPath("better_revive", "downed_respawn_request")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, DownedRespawnRequestPayload> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Empty server-to-client message handled by handleDownedExit, with the same rule that INSTANCE
     * must be declared before CODEC.
     */
    public record DownedExitPayload() implements CustomPacketPayload {
        public static final DownedExitPayload INSTANCE = new DownedExitPayload();

        public static final Type<DownedExitPayload> ID = new Type<>(
                Identifier.fromNamespaceAndPath("better_revive", "downed_exit")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, DownedExitPayload> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client message handled by handleManualReviveRequest. helperName is limited to 64
     * characters on both write and read and is not trimmed beforehand; the takeover flag travels
     * last.
     */
    public record ManualReviveRequestPayload(UUID requestId, String helperName, int expiresInSeconds, boolean takeover) implements CustomPacketPayload {
        public static final Type<ManualReviveRequestPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveRequestPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.requestId);
                    buf.writeUtf(payload.helperName, 64);
                    buf.writeVarInt(payload.expiresInSeconds);
                    buf.writeBoolean(payload.takeover);
                },
                buf -> new ManualReviveRequestPayload(buf.readUUID(), buf.readUtf(64), buf.readVarInt(), buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client-to-server reply handled by handleManualReviveConsent. decision is a plain int, and
     * the three constants below name the values 0, 1 and 2.
     */
    public record ManualReviveConsentPayload(UUID requestId, int decision) implements CustomPacketPayload {
        public static final int REJECT = 0;
        public static final int ACCEPT = 1;
        public static final int BLOCK = 2;

        public static final Type<ManualReviveConsentPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_consent"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveConsentPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.requestId);
                    // The VarInt reader accepts any int, so a decision outside 0 to 2 reaches the
                    // server handler unchanged; each of the three named values fits in a one-byte
                    // VarInt.
                    buf.writeVarInt(payload.decision);
                },
                buf -> new ManualReviveConsentPayload(buf.readUUID(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client message handled by handleManualReviveStart. It carries a session UUID, a
     * name of up to 64 characters, three VarInt counts and a seed.
     */
    public record ManualReviveStartPayload(
            UUID sessionId,
            String targetName,
            int durationSeconds,
            int requiredHits,
            int allowedMisses,
            long seed
    ) implements CustomPacketPayload {
        public static final Type<ManualReviveStartPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveStartPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.sessionId);
                    buf.writeUtf(payload.targetName, 64);
                    buf.writeVarInt(payload.durationSeconds);
                    buf.writeVarInt(payload.requiredHits);
                    buf.writeVarInt(payload.allowedMisses);
                    // The seed is written as a fixed eight-byte long, so its full 64-bit value,
                    // sign included, reaches the client unchanged.
                    buf.writeLong(payload.seed);
                },
                buf -> new ManualReviveStartPayload(
                        buf.readUUID(),
                        buf.readUtf(64),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readLong()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client-to-server message handled by handleManualReviveInput. The angle travels as a full
     * double, so the server receives exactly the value the client sent, with no rounding in
     * transit.
     */
    public record ManualReviveInputPayload(UUID sessionId, int round, double angle) implements CustomPacketPayload {
        public static final Type<ManualReviveInputPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveInputPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.sessionId);
                    buf.writeVarInt(payload.round);
                    buf.writeDouble(payload.angle);
                },
                buf -> new ManualReviveInputPayload(buf.readUUID(), buf.readVarInt(), buf.readDouble())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client counters handled by handleManualReviveProgress; all three follow the
     * session UUID as VarInts.
     */
    public record ManualReviveProgressPayload(UUID sessionId, int round, int hits, int misses) implements CustomPacketPayload {
        public static final Type<ManualReviveProgressPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_progress"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveProgressPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.sessionId);
                    buf.writeVarInt(payload.round);
                    buf.writeVarInt(payload.hits);
                    buf.writeVarInt(payload.misses);
                },
                buf -> new ManualReviveProgressPayload(buf.readUUID(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client message handled by handleManualReviveEnd. reason is passed as a raw VarInt
     * with no range check on either side.
     */
    public record ManualReviveEndPayload(UUID sessionId, int reason) implements CustomPacketPayload {
        public static final Type<ManualReviveEndPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_end"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveEndPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.sessionId);
                    buf.writeVarInt(payload.reason);
                },
                buf -> new ManualReviveEndPayload(buf.readUUID(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client message handled by handleManualReviveActive. helperName uses the same
     * 64-character limit as the other name fields.
     */
    public record ManualReviveActivePayload(UUID sessionId, String helperName) implements CustomPacketPayload {
        public static final Type<ManualReviveActivePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_active"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveActivePayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.sessionId);
                    buf.writeUtf(payload.helperName, 64);
                },
                buf -> new ManualReviveActivePayload(buf.readUUID(), buf.readUtf(64))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client-to-server message handled by handleManualReviveCancel: a UUID followed by a single
     * boolean, 17 bytes in total.
     */
    public record ManualReviveCancelPayload(UUID sessionId, boolean blockHelper) implements CustomPacketPayload {
        public static final Type<ManualReviveCancelPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "manual_revive_cancel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualReviveCancelPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUUID(payload.sessionId);
                    buf.writeBoolean(payload.blockHelper);
                },
                buf -> new ManualReviveCancelPayload(buf.readUUID(), buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client settings snapshot with 32 components, handled by handleConfigSync. Ints
     * travel as VarInts, so each value from 0 to 127 costs one byte and each negative value costs
     * five.
     */
    public record ConfigSyncPayload(
            int dataVersion,
            int cooldownSeconds,
            int graveDurationSeconds,
            int collectionDurationSeconds,
            int xpPercentage,
            boolean forceLoadGraveChunks,
            int graveTextUpdateIntervalTicks,
            int reviveOfferDurationSeconds,
            String finalDamageTypes,
            String finalDimensions,
            boolean belowWorldDeathsAreFinal,
            boolean manualEnabled,
            boolean manualAllowDuringReviveCooldown,
            int manualDurationSeconds,
            int manualRequiredHits,
            int manualAllowedMisses,
            int manualRetryCooldownSeconds,
            int manualHealthHalfHearts,
            int manualReviveLockSeconds,
            int manualWeaknessSeconds,
            int manualWeaknessAmplifier,
            int manualSlownessSeconds,
            int manualSlownessAmplifier,
            int manualMiningFatigueSeconds,
            int manualMiningFatigueAmplifier,
            String manualEffects,
            int manualSpeedPercent,
            int manualSpeedIncreasePercent,
            int manualMaximumSpeedPercent,
            int manualTargetVariationPercent,
            boolean manualAlternatingDirection,
            boolean diagnosticTestModeEnabled
    ) implements CustomPacketPayload {
        /**
         * Null becomes empty and each of the three strings is cut to 30000 characters. That keeps
         * them below the 32767-character limit the codec uses for them.
         */
        public ConfigSyncPayload {
            finalDamageTypes = bounded(finalDamageTypes, 30000);
            finalDimensions = bounded(finalDimensions, 30000);
            manualEffects = bounded(manualEffects, 30000);
        }

        public static final Type<ConfigSyncPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "config_sync"));
        /**
         * The 32 writes below and the 32 reads in the reader are paired by position. A new setting
         * has to be added as a record component and at the matching spot in both lists, or every
         * later field is read from the wrong bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.dataVersion);
                    buf.writeVarInt(payload.cooldownSeconds);
                    buf.writeVarInt(payload.graveDurationSeconds);
                    buf.writeVarInt(payload.collectionDurationSeconds);
                    buf.writeVarInt(payload.xpPercentage);
                    buf.writeBoolean(payload.forceLoadGraveChunks);
                    buf.writeVarInt(payload.graveTextUpdateIntervalTicks);
                    buf.writeVarInt(payload.reviveOfferDurationSeconds);
                    buf.writeUtf(payload.finalDamageTypes, 32767);
                    buf.writeUtf(payload.finalDimensions, 32767);
                    buf.writeBoolean(payload.belowWorldDeathsAreFinal);
                    buf.writeBoolean(payload.manualEnabled);
                    buf.writeBoolean(payload.manualAllowDuringReviveCooldown);
                    buf.writeVarInt(payload.manualDurationSeconds);
                    buf.writeVarInt(payload.manualRequiredHits);
                    buf.writeVarInt(payload.manualAllowedMisses);
                    buf.writeVarInt(payload.manualRetryCooldownSeconds);
                    buf.writeVarInt(payload.manualHealthHalfHearts);
                    buf.writeVarInt(payload.manualReviveLockSeconds);
                    buf.writeVarInt(payload.manualWeaknessSeconds);
                    buf.writeVarInt(payload.manualWeaknessAmplifier);
                    buf.writeVarInt(payload.manualSlownessSeconds);
                    buf.writeVarInt(payload.manualSlownessAmplifier);
                    buf.writeVarInt(payload.manualMiningFatigueSeconds);
                    buf.writeVarInt(payload.manualMiningFatigueAmplifier);
                    // manualEffects sits between the mining-fatigue amplifier and the speed
                    // percentages, so its readUtf in the reader must stay at position 26 of the 32
                    // reads.
                    buf.writeUtf(payload.manualEffects, 32767);
                    buf.writeVarInt(payload.manualSpeedPercent);
                    buf.writeVarInt(payload.manualSpeedIncreasePercent);
                    buf.writeVarInt(payload.manualMaximumSpeedPercent);
                    buf.writeVarInt(payload.manualTargetVariationPercent);
                    buf.writeBoolean(payload.manualAlternatingDirection);
                    buf.writeBoolean(payload.diagnosticTestModeEnabled);
                },
                buf -> new ConfigSyncPayload(
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readUtf(32767),
                        buf.readUtf(32767),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readUtf(32767),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readBoolean(),
                        buf.readBoolean()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client message carrying three strings, handled by handleOpenAdminMenu.
     */
    public record OpenAdminMenuPayload(
            String availableDamageTypes,
            String availableDimensions,
            String availableManualEffects
    ) implements CustomPacketPayload {
        /**
         * Same normalisation as ConfigSyncPayload: null becomes empty text, then a 30000-character
         * cut, under the 32767 limit used by the codec.
         */
        public OpenAdminMenuPayload {
            availableDamageTypes = bounded(availableDamageTypes, 30000);
            availableDimensions = bounded(availableDimensions, 30000);
            availableManualEffects = bounded(availableManualEffects, 30000);
        }

        public static final Type<OpenAdminMenuPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "open_admin_menu"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenAdminMenuPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeUtf(payload.availableDamageTypes, 32767);
                    buf.writeUtf(payload.availableDimensions, 32767);
                    buf.writeUtf(payload.availableManualEffects, 32767);
                },
                buf -> new OpenAdminMenuPayload(buf.readUtf(32767), buf.readUtf(32767), buf.readUtf(32767))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client-to-server admin command handled by handleAdminMenuAction. It holds one Action, four
     * int slots, a boolean and an identifier string; the shorter constructors leave unused slots
     * at 0, false or empty text.
     */
    public record AdminMenuActionPayload(
            Action action,
            int numberValue,
            int secondaryNumberValue,
            int tertiaryNumberValue,
            int quaternaryNumberValue,
            boolean booleanValue,
            String identifier
    ) implements CustomPacketPayload {
        /**
         * Sent by ordinal, so the position of each constant is part of the wire format. Appending
         * at the end keeps every existing ordinal, while inserting, removing or reordering shifts
         * the numbers and makes a mismatched client and server read different actions. There are
         * 29 constants, with ordinals 0 to 28.
         */
        public enum Action {
            /**
             * Ordinal 0; it is the fallback for a null action and for any ordinal the receiver
             * cannot map.
             */
            UNKNOWN,
            SET_XP,
            SET_COOLDOWN,
            SET_GRAVE_DURATION,
            SET_COLLECTION_DURATION,
            SET_OFFER_DURATION,
            SET_TEXT_INTERVAL,
            SET_FORCE_LOAD,
            SET_BELOW_WORLD_FINAL,
            SET_MANUAL_ENABLED,
            SET_MANUAL_DURATION,
            SET_MANUAL_HITS,
            SET_MANUAL_MISSES,
            SET_MANUAL_RETRY_COOLDOWN,
            SET_MANUAL_HEALTH,
            SET_MANUAL_REVIVE_LOCK,
            SET_MANUAL_DIFFICULTY,
            UPSERT_MANUAL_EFFECT,
            REMOVE_MANUAL_EFFECT,
            ADD_DAMAGE_TYPE,
            REMOVE_DAMAGE_TYPE,
            ADD_DIMENSION,
            REMOVE_DIMENSION,
            SHOW_INFO,
            DIAGNOSE,
            REPAIR_GRAVES,
            CLEANUP_DISPLAYS,
            RESET_CONFIG,
            SET_MANUAL_ALLOW_DURING_COOLDOWN
        }

        /**
         * Replaces a null action with UNKNOWN and a null identifier with empty text, so the
         * writer's ordinal() and writeUtf calls never see null. identifier is not shortened, so
         * one longer than 128 characters makes the writer throw.
         */
        public AdminMenuActionPayload {
            if (action == null) {
                action = Action.UNKNOWN;
            }
            if (identifier == null) {
                identifier = "";
            }
        }

        /**
         * Fills every value slot with 0, false or empty text.
         */
        public AdminMenuActionPayload(Action action) {
            this(action, 0, 0, 0, 0, false, "");
        }

        /**
         * Sets numberValue only; the other three int slots stay 0.
         */
        public AdminMenuActionPayload(Action action, int numberValue) {
            this(action, numberValue, 0, 0, 0, false, "");
        }

        /**
         * Sets booleanValue only; all number slots stay 0 and identifier stays empty.
         */
        public AdminMenuActionPayload(Action action, boolean booleanValue) {
            this(action, 0, 0, 0, 0, booleanValue, "");
        }

        /**
         * Sets identifier only; every number slot stays 0.
         */
        public AdminMenuActionPayload(Action action, String identifier) {
            this(action, 0, 0, 0, 0, false, identifier);
        }

        /**
         * The argument order differs from the canonical constructor: identifier comes second,
         * value goes to numberValue and secondaryValue goes to secondaryNumberValue. Passing 30
         * and 1 therefore yields numberValue 30 and secondaryNumberValue 1, with the tertiary and
         * quaternary slots at 0.
         */
        public AdminMenuActionPayload(Action action, String identifier, int value, int secondaryValue) {
            this(action, value, secondaryValue, 0, 0, false, identifier);
        }

        public static final Type<AdminMenuActionPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("better_revive", "admin_menu_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminMenuActionPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // The action goes out as its ordinal in a VarInt, which takes one byte for
                    // each of the 29 current values.
                    buf.writeVarInt(payload.action.ordinal());
                    // The four number slots are fixed four-byte ints, unlike the VarInts used
                    // elsewhere, so each costs four bytes whether it is small or negative.
                    buf.writeInt(payload.numberValue);
                    buf.writeInt(payload.secondaryNumberValue);
                    buf.writeInt(payload.tertiaryNumberValue);
                    buf.writeInt(payload.quaternaryNumberValue);
                    buf.writeBoolean(payload.booleanValue);
                    // identifier is limited to 128 characters on both write and read.
                    buf.writeUtf(payload.identifier, 128);
                },
                buf -> new AdminMenuActionPayload(
                        decodeAction(buf.readVarInt()),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readInt(),
                        buf.readBoolean(),
                        buf.readUtf(128)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }

        /**
         * Maps a received number back to an Action and falls back to UNKNOWN outside the range 0
         * to values.length-1. With the current 29 constants, 28 decodes as
         * SET_MANUAL_ALLOW_DURING_COOLDOWN, while 29 or -1 becomes UNKNOWN. values() returns a
         * fresh array on each call.
         */
        private static Action decodeAction(int ordinal) {
            Action[] values = Action.values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Action.UNKNOWN;
        }

    }

    /**
     * Registers all twenty messages and builds the channel. It is synchronized so that concurrent
     * first sends cannot register twice, and the flag makes later calls return at once.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }

        // Set before any registration, so a re-entrant call on the same thread returns immediately
        // instead of registering again.
        initialized = true;
        BetterRevive.LOGGER.info("Registering network packets for better_revive");

        // Each messageBuilder call takes the next packet index on this channel, so client and
        // server must run these registrations in the same order, and inserting a message shifts
        // the index of every one after it. consumerMainThread hands each decoded payload to its
        // handler on the main game thread instead of the network thread.
        CHANNEL.messageBuilder(ReviveOfferPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ReviveOfferPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleReviveOffer)
                .add();

        // Client-to-server messages such as this one name a handler in ServerPacketHandler, and
        // server-to-client ones name ClientPayloadHandler. Of the twenty messages, thirteen go to
        // the client and seven go to the server.
        CHANNEL.messageBuilder(ReviveAnswerPayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(ReviveAnswerPayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleReviveAnswer)
                .add();

        CHANNEL.messageBuilder(ReviveRejectedPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ReviveRejectedPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleReviveRejected)
                .add();

        CHANNEL.messageBuilder(ReviveEffectPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ReviveEffectPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleReviveEffect)
                .add();

        CHANNEL.messageBuilder(GraveContentsResponsePayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(GraveContentsResponsePayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleGraveContentsResponse)
                .add();

        CHANNEL.messageBuilder(GraveDissolvePayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(GraveDissolvePayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleGraveDissolve)
                .add();

        CHANNEL.messageBuilder(DownedEnterPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(DownedEnterPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleDownedEnter)
                .add();

        CHANNEL.messageBuilder(DownedExitPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(DownedExitPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleDownedExit)
                .add();

        CHANNEL.messageBuilder(DownedRespawnRequestPayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(DownedRespawnRequestPayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleDownedRespawnRequest)
                .add();

        CHANNEL.messageBuilder(ManualReviveRequestPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ManualReviveRequestPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleManualReviveRequest)
                .add();

        CHANNEL.messageBuilder(ManualReviveConsentPayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(ManualReviveConsentPayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleManualReviveConsent)
                .add();

        CHANNEL.messageBuilder(ManualReviveStartPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ManualReviveStartPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleManualReviveStart)
                .add();

        CHANNEL.messageBuilder(ManualReviveInputPayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(ManualReviveInputPayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleManualReviveInput)
                .add();

        CHANNEL.messageBuilder(ManualReviveProgressPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ManualReviveProgressPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleManualReviveProgress)
                .add();

        CHANNEL.messageBuilder(ManualReviveEndPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ManualReviveEndPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleManualReviveEnd)
                .add();

        CHANNEL.messageBuilder(ManualReviveActivePayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ManualReviveActivePayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleManualReviveActive)
                .add();

        CHANNEL.messageBuilder(ManualReviveCancelPayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(ManualReviveCancelPayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleManualReviveCancel)
                .add();
        // Eighteenth registration; its index depends on the seventeen registrations above it
        // keeping their order.
        CHANNEL.messageBuilder(ConfigSyncPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(ConfigSyncPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleConfigSync)
                .add();
        CHANNEL.messageBuilder(OpenAdminMenuPayload.class, NetworkDirection.PLAY_TO_CLIENT)
                .codec(OpenAdminMenuPayload.CODEC)
                .consumerMainThread(ClientPayloadHandler::handleOpenAdminMenu)
                .add();
        // The last registration and the last of the seven client-to-server messages, so it holds
        // the highest index of the twenty.
        CHANNEL.messageBuilder(AdminMenuActionPayload.class, NetworkDirection.PLAY_TO_SERVER)
                .codec(AdminMenuActionPayload.CODEC)
                .consumerMainThread(ServerPacketHandler::handleAdminMenuAction)
                .add();

        // Finalises the channel; it sits after all twenty add calls so that none of them is left
        // out.
        CHANNEL.build();
    }

    /**
     * Calls init first, so sending works even if nothing registered the channel earlier. The
     * payload is typed as Object, so it should be one of the registered server-to-client records;
     * PacketDistributor.PLAYER.with(player) addresses that single player's connection.
     */
    public static void sendToPlayer(ServerPlayer player, Object payload) {
        init();
        CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
    }

    /**
     * Client-side counterpart of sendToPlayer. It also calls init first and addresses the server
     * connection through PacketDistributor.SERVER.noArg(); the payload should be one of the seven
     * client-to-server records.
     */
    public static void sendToServer(Object payload) {
        init();
        CHANNEL.send(payload, PacketDistributor.SERVER.noArg());
    }

    /**
     * Shared normaliser for the compact constructors. Null yields empty text; otherwise the first
     * maximumLength characters are kept, so a 300-character dimension with limit 256 keeps
     * characters 0 to 255, while a 9-character one is returned as is. Every caller passes a
     * positive constant, so substring always gets a valid end index.
     */
    private static String bounded(String value, int maximumLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
    }
}
