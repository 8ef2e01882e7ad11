// Stand-in for Minecraft's CollisionGetter: block collision shapes around a box, and whether a box is free of them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    BlockGetter getChunkForCollisions(int chunkX, int chunkZ);

    /** True when no block collision box in the cells the box touches overlaps it, and it is inside the border. */
    default boolean noCollision(Entity entity, AABB box) {
        return getWorldBorder().isWithinBounds(box) && noBlockCollision(entity, box);
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        for (VoxelShape shape : getBlockCollisions(entity, box)) {
            for (AABB part : shape.toAabbs()) {
                if (part.intersects(box)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The collision shapes, moved to their blocks, of the cells the box touches and the cells around them. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX) - 1; x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY) - 1; y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ) - 1; z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockGetter chunk = getChunkForCollisions(x >> 4, z >> 4);
                    if (chunk == null) {
                        continue;
                    }
                    for (AABB part : chunk.getBlockState(pos).getCollisionShape(chunk, pos).toAabbs()) {
                        shapes.add(Shapes.create(part.move(x, y, z)));
                    }
                }
            }
        }
        return shapes;
    }
}
