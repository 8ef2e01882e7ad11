// Stand-in for Minecraft's CollisionGetter: plain block-cell collision tests (no collision engine).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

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
        int minX = (int) Math.floor(box.minX) - 1;
        int minY = (int) Math.floor(box.minY) - 1;
        int minZ = (int) Math.floor(box.minZ) - 1;
        int maxX = (int) Math.floor(box.maxX);
        int maxY = (int) Math.floor(box.maxY);
        int maxZ = (int) Math.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockGetter chunk = getChunkForCollisions(x >> 4, z >> 4);
                    if (chunk == null) {
                        continue;
                    }
                    for (AABB part : chunk.getBlockState(pos).getCollisionShape(chunk, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
