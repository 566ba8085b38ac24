/*
 * Describes one effect entry as a namespaced id, a duration in seconds and an amplifier, and
 * supplies the list handling that ManualReviveConfig uses. sanitized() normalizes and validates a
 * single entry. sanitizeList applies it across a list, drops invalid and duplicate ids and caps
 * the length. encodeList and decodeList convert a list to and from a tab-and-newline text form,
 * and both pass through sanitizeList.
 */
package de.selrivik.better_revive.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public record ManualReviveEffectConfig(String effectId, int durationSeconds, int amplifier) {
    /**
     * An accepted id is a lowercase namespace of letters, digits, _ . or -, then a colon, then a
     * path that may also contain slashes.
     */
    private static final Pattern EFFECT_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    /**
     * The list length cap, enforced by sanitizeList and by ManualReviveConfig.withEffect.
     */
    public static final int MAX_EFFECTS = 32;
    public static final int MIN_DURATION_SECONDS = 1;
    public static final int MAX_DURATION_SECONDS = 3_600;
    public static final int MIN_AMPLIFIER = 0;
    public static final int MAX_AMPLIFIER = 9;

    /**
     * The id is stored under the key "effect" and is required, so an entry without it fails to
     * decode. Duration and amplifier default to 60 and 0.
     */
    public static final Codec<ManualReviveEffectConfig> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("effect").forGetter(ManualReviveEffectConfig::effectId),
                    Codec.INT.optionalFieldOf("durationSeconds", 60)
                            .forGetter(ManualReviveEffectConfig::durationSeconds),
                    Codec.INT.optionalFieldOf("amplifier", 0)
                            .forGetter(ManualReviveEffectConfig::amplifier)
            ).apply(instance, ManualReviveEffectConfig::new));

    public static final List<ManualReviveEffectConfig> DEFAULTS = List.of(
            new ManualReviveEffectConfig("minecraft:weakness", 90, 1),
            new ManualReviveEffectConfig("minecraft:slowness", 45, 0),
            new ManualReviveEffectConfig("minecraft:mining_fatigue", 60, 0)
    );

    public ManualReviveEffectConfig sanitized() {
        // For example, " Slowness " becomes "minecraft:slowness", and a null or empty id stays
        // empty. Anything failing EFFECT_ID, such as "bad id" (which becomes "minecraft:bad id"),
        // is blanked so callers can drop it by checking isEmpty().
        String normalized = effectId == null ? "" : effectId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":") && !normalized.isEmpty()) {
            normalized = "minecraft:" + normalized;
        }
        if (!EFFECT_ID.matcher(normalized).matches()) {
            normalized = "";
        }
        return new ManualReviveEffectConfig(
                normalized,
                ConfigValueSanitizer.clamp(durationSeconds, MIN_DURATION_SECONDS, MAX_DURATION_SECONDS),
                ConfigValueSanitizer.clamp(amplifier, MIN_AMPLIFIER, MAX_AMPLIFIER)
        );
    }

    public static List<ManualReviveEffectConfig> sanitizeList(List<ManualReviveEffectConfig> effects) {
        if (effects == null || effects.isEmpty()) {
            return List.of();
        }
        // The LinkedHashMap keeps first-seen order. A later duplicate replaces the earlier entry's
        // values but not its position, so [weakness 90, slowness 45, weakness 30] gives [weakness
        // 30, slowness 45].
        Map<String, ManualReviveEffectConfig> unique = new LinkedHashMap<>();
        for (ManualReviveEffectConfig raw : effects) {
            if (raw == null) {
                continue;
            }
            ManualReviveEffectConfig effect = raw.sanitized();
            if (effect.effectId().isEmpty()) {
                continue;
            }
            unique.put(effect.effectId(), effect);
            // Stops once 32 distinct ids are held. Entries after that point are never examined,
            // even ones that would only have updated an existing id.
            if (unique.size() >= MAX_EFFECTS) {
                break;
            }
        }
        return List.copyOf(unique.values());
    }

    /**
     * Writes one line per entry with the fields separated by tabs, for example
     * "minecraft:weakness", tab, "90", tab, "1". An empty or null list gives an empty string.
     */
    public static String encodeList(List<ManualReviveEffectConfig> effects) {
        StringBuilder encoded = new StringBuilder();
        for (ManualReviveEffectConfig effect : sanitizeList(effects)) {
            if (!encoded.isEmpty()) {
                encoded.append('\n');
            }
            encoded.append(effect.effectId())
                    .append('\t')
                    .append(effect.durationSeconds())
                    .append('\t')
                    .append(effect.amplifier());
        }
        return encoded.toString();
    }

    public static List<ManualReviveEffectConfig> decodeList(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }
        List<ManualReviveEffectConfig> effects = new ArrayList<>();
        // \R splits on any line break, including CRLF. The -1 limit keeps trailing empty fields,
        // so an id followed by "5" and a trailing tab still counts as three fields and is then
        // skipped when parsing the empty amplifier fails.
        for (String line : encoded.split("\\R")) {
            String[] fields = line.split("\\t", -1);
            // Lines with the wrong field count or a non-integer number are skipped silently. The
            // remaining entries are cleaned by sanitizeList, so the result is deduplicated and
            // capped like any other list.
            if (fields.length != 3) {
                continue;
            }
            try {
                effects.add(new ManualReviveEffectConfig(
                        fields[0],
                        Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2])
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return sanitizeList(effects);
    }
}
