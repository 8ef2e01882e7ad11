// Stand-in for Minecraft's Level: block map (air by default), entity list, times, random, plain light rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.Continuation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<List<Integer>, Holder<Biome>> noiseBiomes = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource plainChunkSource = new ChunkSource(this);
    private final EntityIndex entityIndex = new EntityIndex();
    private final List<PlayedSound> playedSounds = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final Scoreboard scoreboard = new Scoreboard();
    protected long gameTime;
    protected long dayTime;

    protected Level(boolean clientSide, RegistryAccess registryAccess) {
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    /** A level with the shared stand-in registries (biomes included). */
    protected Level(boolean clientSide) {
        this(clientSide, MinecraftServer.standInRegistries());
    }

    // ---- identity, time, random ----

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public Difficulty getDifficulty() {
        // Always normal here, unlike Minecraft, which reads the difficulty from the world
        // settings.
        return Difficulty.NORMAL;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Built from the difficulty alone, unlike Minecraft, which also weighs the time, the moon
        // phase and how long the chunk has been inhabited.
        return new DifficultyInstance(getDifficulty());
    }

    /** Sun angle as a 0..1 fraction of the day (0.25 at sunset), as the overworld computes it. */
    public float getTimeOfDay() {
        double d = ((dayTime % 24000L) / 24000.0D - 0.25D);
        d = d - Math.floor(d);
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + e) / 3.0F;
    }

    /** 0 at noon up to 11 at midnight: how much the sky light is dimmed by the time of day. */
    @Override
    public int getSkyDarken() {
        // Computed from the time on each call, unlike Minecraft, which stores it once per tick and
        // also darkens it for rain and thunder.
        float f = 1.0F - ((float) Math.cos(getTimeOfDay() * ((float) Math.PI * 2.0F)) * 2.0F + 0.5F);
        f = 1.0F - Math.clamp(f, 0.0F, 1.0F);
        return (int) ((1.0F - f) * 11.0F);
    }

    public boolean isBrightOutside() {
        return getSkyDarken() < 4;
    }

    // ---- height ----

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTops.get(columnKey(x, z));
        if (top != null) {
            for (int y = top; y >= getMinY(); y--) {
                if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                    return y + 1;
                }
            }
        }
        return getMinY();
    }

    // ---- blocks and fluids ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Unset cells and cells outside the build height both read as plain air, unlike Minecraft,
        // which gives void air outside the height.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Stores the state (air clears the entry) and swaps the block entity when the block changes; with
     * the flag that sends the change to clients, a changed collision shape makes mobs re-plan.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            columnTops.merge(columnKey(key.getX(), key.getZ()), key.getY(), Math::max);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(key, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                blockEntities.put(key, blockEntity);
            }
        } else if (blockEntities.containsKey(key)) {
            blockEntities.get(key).setBlockState(state);
        }
        // Flag 2 sends the change to clients.
        if ((flags & 2) != 0
                && !old.getCollisionShape(this, key).toAabbs().equals(state.getCollisionShape(this, key).toAabbs())) {
            blockChanged(key);
        }
        // Returns without neighbor or shape updates for any flag, unlike Minecraft, where flag 1
        // notifies neighbors and shapes update unless flag 16 is set.
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < (int) Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < (int) Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < (int) Math.ceil(box.maxZ); z++) {
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Steps the ray cell by cell and returns the first block box or picked fluid it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Samples the ray eight times per block of length, unlike Minecraft's exact cell walk, so
        // a cell crossed only near a corner can be skipped.
        int steps = Math.max(1, (int) Math.ceil(length * 8.0D));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            BlockPos cell = BlockPos.containing(from.x + dx * t, from.y + dy * t, from.z + dz * t);
            if (cell.equals(last)) {
                continue;
            }
            last = cell;
            BlockState state = getBlockState(cell);
            List<AABB> boxes = new ArrayList<>(state.getBlock().collisionBoxes());
            FluidState fluid = state.getFluidState();
            if (context.fluid().canPick(fluid)) {
                boxes.add(new AABB(0.0D, 0.0D, 0.0D, 1.0D, fluid.getHeight(this, cell), 1.0D));
            }
            BlockHitResult hit = null;
            double best = Double.MAX_VALUE;
            for (AABB local : boxes) {
                double[] entry = entry(local.move(cell.getX(), cell.getY(), cell.getZ()), from, dx, dy, dz);
                if (entry != null && entry[0] < best) {
                    best = entry[0];
                    Vec3 at = new Vec3(from.x + dx * entry[0], from.y + dy * entry[0], from.z + dz * entry[0]);
                    hit = new BlockHitResult(at, faceOf((int) entry[1], dx, dy, dz), cell, entry[0] == 0.0D);
                }
            }
            if (hit != null) {
                return hit;
            }
        }
        int axis = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? 0 : Math.abs(dz) >= Math.abs(dy) ? 2 : 1;
        return BlockHitResult.miss(to, faceOf(axis, dx, dy, dz), BlockPos.containing(to.x, to.y, to.z));
    }

    /** Slab test: {t of entry in 0..1, entry axis 0/1/2}, or null when the segment misses the box. */
    private static double[] entry(AABB box, Vec3 from, double dx, double dy, double dz) {
        double[] origin = {from.x, from.y, from.z};
        double[] dir = {dx, dy, dz};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double tMin = 0.0D;
        double tMax = 1.0D;
        int axis = 1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(dir[a]) < 1.0E-12D) {
                if (origin[a] < min[a] || origin[a] > max[a]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[a] - origin[a]) / dir[a];
            double t2 = (max[a] - origin[a]) / dir[a];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > tMin) {
                tMin = near;
                axis = a;
            }
            tMax = Math.min(tMax, far);
            if (tMin > tMax) {
                return null;
            }
        }
        return new double[] {tMin, axis};
    }

    private static Direction faceOf(int axis, double dx, double dy, double dz) {
        return switch (axis) {
            case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
            case 2 -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
            default -> dy > 0 ? Direction.DOWN : Direction.UP;
        };
    }

    // ---- light ----

    /**
     * Sky light falls straight down from above the highest block: each block it passes (and the
     * block at pos) takes away its light-block amount. Block light is 0: the mod places no light
     * sources and there is no lighting engine.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        int light = 15;
        Integer top = columnTops.get(columnKey(pos.getX(), pos.getZ()));
        if (top == null) {
            return light;
        }
        for (int y = top; y >= pos.getY() && light > 0; y--) {
            BlockState state = blocks.get(new BlockPos(pos.getX(), y, pos.getZ()));
            if (state != null) {
                light -= state.getBlock().lightBlock();
            }
        }
        return Math.max(light, 0);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }

    // ---- chunks, biomes, border ----

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        // Every position counts as loaded, unlike Minecraft, which answers false for chunks that
        // are not loaded.
        return true;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public ChunkSource getChunkSource() {
        return plainChunkSource;
    }

    @Override
    public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** The biome of one 4x4x4 cell; plains until a chunk's biomes are filled. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        Holder<Biome> biome = noiseBiomes.get(List.of(quartX, quartY, quartZ));
        return biome != null ? biome : registryAccess.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }

    public void setNoiseBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        noiseBiomes.put(List.of(quartX, quartY, quartZ), biome);
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public FeatureFlagSet enabledFeatures() {
        // Empty here, unlike Minecraft, whose levels have at least the vanilla features enabled.
        return FeatureFlagSet.of();
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /**
     * Posts EntityJoinLevelEvent; unless it is cancelled (or the UUID is taken) the entity joins
     * the list, gets its level callback and is told it was added.
     */
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) {
            return false;
        }
        if (entities.containsKey(entity.getUUID())) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        entity.setLevelCallback(new Callback(entity));
        entity.onAddedToLevel();
        return true;
    }

    /** Tells the level (and through it the navigation of every mob) that a block's collision shape changed. */
    protected void blockChanged(BlockPos pos) {
    }

    /** Drops entities that were removed without telling their callback. */
    protected void pruneRemovedEntities() {
        entities.values().removeIf(Entity::isRemoved);
    }

    /** The entities in the level, in the order they joined. */
    protected List<Entity> entitySnapshot() {
        return List.copyOf(entities.values());
    }

    public LevelEntityGetter<Entity> getEntities() {
        return entityIndex;
    }

    public Entity getEntity(UUID uuid) {
        return entityIndex.get(uuid);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    // ---- sounds, game events, entity events (kept so tests can read them) ----

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        playedSounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public List<PlayedSound> playedSounds() {
        return Collections.unmodifiableList(playedSounds);
    }

    /** Nothing listens for game events in the stand-in. */
    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 position) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(entity, event, Vec3.atCenterOf(pos));
    }

    private static long columnKey(int x, int z) {
        return (long) x << 32 ^ (z & 0xFFFFFFFFL);
    }

    public record PlayedSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    /** The link an entity uses to leave this level when it is removed. */
    private final class Callback implements EntityInLevelCallback {
        private final Entity entity;

        Callback(Entity entity) {
            this.entity = entity;
        }

        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
            if (entities.get(entity.getUUID()) == entity) {
                entities.remove(entity.getUUID());
            }
        }
    }

    /** Lookups over the entity list by id, UUID and box. */
    private final class EntityIndex implements LevelEntityGetter<Entity> {
        @Override
        public Entity get(UUID uuid) {
            Entity entity = entities.get(uuid);
            return entity == null || entity.isRemoved() ? null : entity;
        }

        @Override
        public <U extends Entity> void get(EntityTypeTest<Entity, U> test, AABB area, AbortableIterationConsumer<U> visitor) {
            for (Entity entity : entitySnapshot()) {
                U cast = test.tryCast(entity);
                if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(area)
                        && visitor.accept(cast) == Continuation.ABORT) {
                    return;
                }
            }
        }
    }
}
