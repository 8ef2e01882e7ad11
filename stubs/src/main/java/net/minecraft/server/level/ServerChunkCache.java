// Stand-in for Minecraft's ServerChunkCache: every chunk is present; tickets are only remembered.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
    }

    /** Holds a ticket; the chunks are already there, so the returned future is complete. */
    public CompletableFuture<LevelChunk> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
        return CompletableFuture.completedFuture(level.getChunk(pos.x(), pos.z()));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    public int getPendingTasksCount() {
        return 0;
    }

    public boolean isPositionTicking(long chunkPos) {
        return true;
    }

    private record Ticket(TicketType type, ChunkPos pos, int radius) {
    }
}
