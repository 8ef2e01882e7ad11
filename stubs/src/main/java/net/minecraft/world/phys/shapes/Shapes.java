// Stand-in for Minecraft's Shapes: the empty shape, the full block and box shapes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A shape of one box: in block-local coordinates (0..1) for a block, or where it stands in the level. */
    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }
}
