// Stand-in for Minecraft's ChunkTrackingView: which chunks a player is sent (EMPTY once disconnected).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z) -> false;

    boolean contains(int chunkX, int chunkZ);

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int chunkX, int chunkZ) {
            // The range is a square here, whereas Minecraft's view is roughly circular.
            return Math.abs(chunkX - center.x()) <= viewDistance && Math.abs(chunkZ - center.z()) <= viewDistance;
        }
    }
}
