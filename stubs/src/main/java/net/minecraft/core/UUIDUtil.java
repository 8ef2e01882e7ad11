// Stand-in for Minecraft's UUIDUtil: the UUID codec (four ints, most significant first).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> {
                int[] ints = stream.toArray();
                if (ints.length != 4) {
                    return DataResult.error(() -> "Input is not a list of 4 ints");
                }
                return DataResult.success(uuidFromIntArray(ints));
            },
            uuid -> IntStream.of(uuidToIntArray(uuid)));

    private UUIDUtil() {
    }

    /**
     * Private in this stub, unlike Minecraft's UUIDUtil, where uuidFromIntArray and uuidToIntArray
     * are public.
     */
    private static UUID uuidFromIntArray(int[] ints) {
        long most = (long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL;
        long least = (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL;
        return new UUID(most, least);
    }

    private static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
