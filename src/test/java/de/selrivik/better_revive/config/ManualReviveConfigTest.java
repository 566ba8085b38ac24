/*
 * Tests the manual-revive settings in two ways. The first checks that sanitizing clamps
 * out-of-range values and that a record survives the codec in both JSON and NBT. It also checks
 * that an object carrying only the legacy weakness key decodes into one effect. The second checks
 * the tab-and-newline line format that effect lists use on the network, in both directions.
 */
package de.selrivik.better_revive.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.nbt.NbtOps;
import org.junit.jupiter.api.Test;

class ManualReviveConfigTest {
    @Test
    void settingsSanitizeAndRoundTripThroughTheirCodec() {
        ManualReviveConfig raw = ManualReviveConfig.DEFAULT.withDifficulty(
                new ManualReviveDifficultyConfig(150, 10, 200, 20, true));
        // The inputs are deliberately out of range and both trailing fields are null, so
        // sanitized() must repair every one of them. The next assertion pins what each clamped
        // field ends up as, for example a miss count of -1 becomes 0.
        ManualReviveConfig wild = new ManualReviveConfig(true, true, 5, 99, -1, 700, 0, 100_000,
                90, 7, 45, 0, 60, 0, null, null).sanitized();
        assertEquals(List.of(10, 20, 0, 600, 1, 86_400, 4), List.of(wild.durationSeconds(), wild.requiredHits(),
                wild.allowedMisses(), wild.helperRetryCooldownSeconds(), wild.reviveHealthHalfHearts(),
                wild.reviveLockSeconds(), wild.weaknessAmplifier()));
        // A missing effects list is rebuilt from the raw legacy fields, not the clamped ones.
        assertEquals(7, wild.effects().get(0).amplifier());
        // A null difficulty comes back as the default difficulty, not as null.
        assertEquals(ManualReviveDifficultyConfig.DEFAULT, wild.difficulty());

        // Encoding and then parsing must give back an equal record, so every field survives the
        // JSON codec, including the nested difficulty with its non-default values.
        assertEquals(raw, ManualReviveConfig.CODEC.parse(JsonOps.INSTANCE,
                ManualReviveConfig.CODEC.encodeStart(JsonOps.INSTANCE, raw).getOrThrow()).getOrThrow());
        // The same round trip through NBT, which must also give an equal record.
        assertEquals(raw, ManualReviveConfig.CODEC.parse(NbtOps.INSTANCE,
                ManualReviveConfig.CODEC.encodeStart(NbtOps.INSTANCE, raw).getOrThrow()).getOrThrow());

        // The object holds only the legacy key weaknessSeconds, and every other field comes from
        // defaults.
        JsonObject legacy = JsonParser.parseString("{\"weaknessSeconds\": 12}").getAsJsonObject();
        ManualReviveConfig decoded = ManualReviveConfig.CODEC.parse(JsonOps.INSTANCE, legacy).getOrThrow();
        // The legacy seconds become the duration of a single weakness effect, with amplifier 1.
        assertEquals(new ManualReviveEffectConfig("minecraft:weakness", 12, 1), decoded.effects().get(0));
    }

    @Test
    void effectsTravelInTheNetworkLineFormat() {
        // Only the last two entries reach the output. The padded name with large numbers and the
        // malformed id are not written.
        String line = ManualReviveEffectConfig.encodeList(List.of(
                new ManualReviveEffectConfig(" Speed ", 5000, 12),
                new ManualReviveEffectConfig("not an id!", 10, 0),
                new ManualReviveEffectConfig("minecraft:speed", 30, 1),
                new ManualReviveEffectConfig("minecraft:haste", 20, 0)));
        // Each entry is id, seconds and amplifier separated by tabs, with entries joined by
        // newlines and no trailing newline.
        assertEquals("minecraft:speed\t30\t1\nminecraft:haste\t20\t0", line);
        // decodeList skips a line with too few fields and a line whose seconds field is not a
        // number. It keeps the valid lines in their original order.
        assertEquals(List.of(new ManualReviveEffectConfig("minecraft:speed", 30, 1),
                        new ManualReviveEffectConfig("minecraft:haste", 20, 0)),
                ManualReviveEffectConfig.decodeList(line + "\nbroken\tline\nminecraft:luck\tx\t0"));
    }
}
