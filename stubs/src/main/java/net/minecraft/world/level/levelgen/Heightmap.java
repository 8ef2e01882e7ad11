// Stand-in for Minecraft's Heightmap: the height kinds; levels answer them by scanning their block map.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !state.getBlock().isLeaves());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
