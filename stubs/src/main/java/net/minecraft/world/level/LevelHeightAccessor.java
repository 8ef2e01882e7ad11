// Stand-in for Minecraft's LevelHeightAccessor: the build height range of a level or block view.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /** The overworld's build height: 384 blocks from y -64. */
    default int getHeight() {
        return 384;
    }

    default int getMinY() {
        return -64;
    }

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
