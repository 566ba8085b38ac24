// Stand-in for net.minecraft.core.UUIDUtil: only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;

public final class UUIDUtil {
    // The UUID in its dashed text form.
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(UUIDUtil::parse, UUID::toString);

    private UUIDUtil() {
    }

    private static DataResult<UUID> parse(String text) {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + e.getMessage());
        }
    }
}
