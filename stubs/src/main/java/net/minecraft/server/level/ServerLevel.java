// Stand-in for Minecraft's ServerLevel: the server's level; ticks entities, posts tick events, records particles.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();
    private final List<SentParticles> sentParticles = new ArrayList<>();

    /** A fresh level with its own server (player list, game rules, registries). */
    public ServerLevel() {
        this(new MinecraftServer());
    }

    public ServerLevel(MinecraftServer server) {
        super(false, server.registryAccess());
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /**
     * One game tick: game and day time advance, then every entity in the level ticks
     * (EntityTickEvent.Pre, unless cancelled the entity's tick, then EntityTickEvent.Post).
     */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : entitySnapshot()) {
            if (!entity.isRemoved()) {
                tickNonPassenger(entity);
            }
        }
        pruneRemovedEntities();
    }

    private void tickNonPassenger(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            return;
        }
        entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /** A block change makes every mob whose path crosses it plan again. */
    @Override
    protected void blockChanged(BlockPos pos) {
        for (Entity entity : entitySnapshot()) {
            if (entity instanceof Mob mob && mob.getNavigation().shouldRecomputePath(pos)) {
                mob.getNavigation().recomputePath();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) super.players().stream().filter(ServerPlayer.class::isInstance).toList();
    }

    /** A joining player enters the entity list the way other entities do. */
    public void addNewPlayer(ServerPlayer player) {
        addEntity(player, false);
    }

    /** Entities read from a chunk's saved data join as loaded from disk. */
    public void addLegacyChunkEntities(Stream<Entity> entities) {
        entities.forEach(entity -> addEntity(entity, true));
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        sentParticles.add(new SentParticles(particle, x, y, z, count, xDist, yDist, zDist, speed));
        return players().size();
    }

    public List<SentParticles> sentParticles() {
        return Collections.unmodifiableList(sentParticles);
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** Every chunk is present and ticking in the stand-in (no chunk loading). */
    public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos pos) {
        return true;
    }

    public record SentParticles(ParticleOptions particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
    }
}
