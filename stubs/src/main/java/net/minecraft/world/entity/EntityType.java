// Stand-in for Minecraft's EntityType: makes entities of one kind through the registered factory.
package net.minecraft.world.entity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final ResourceKey<EntityType<?>> key;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.key = key;
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        return spawn(level, entity -> { }, pos, reason, false, false);
    }

    /** Egg and dispenser spawns. */
    public T spawn(ServerLevel level, ItemStack stack, LivingEntity user, BlockPos pos, EntitySpawnReason reason,
                   boolean shouldOffsetY, boolean shouldOffsetYMore) {
        return spawn(level, entity -> { }, pos, reason, shouldOffsetY, shouldOffsetYMore);
    }

    /**
     * Creates the entity at the block's bottom centre, finalises a mob through FinalizeSpawnEvent and
     * adds it to the level. Returns null when the spawn was cancelled; an entity the level refused is
     * still returned, not added.
     */
    public T spawn(ServerLevel level, Consumer<T> config, BlockPos pos, EntitySpawnReason reason,
                   boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level, reason);
        if (entity == null) return null;
        float yaw = level.getRandom().nextFloat() * 360.0F;
        entity.snapTo(pos.getX() + 0.5, pos.getY() + (shouldOffsetY ? 1.0 : 0.0), pos.getZ() + 0.5, yaw, 0.0F);
        if (shouldOffsetY) {
            entity.snapTo(pos.getX() + 0.5, settledY(level, pos, shouldOffsetYMore, entity.getBoundingBox()),
                    pos.getZ() + 0.5, yaw, 0.0F);
        }
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            finalizeMobSpawn(mob, level, reason, null);
            if (mob.isSpawnCancelled()) return null;
        }
        config.accept(entity);
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * An offset spawn starts one block above pos and drops one block (two when asked to go further)
     * until it stands on the first collision box below it, as the game's y offset does.
     */
    private static double settledY(ServerLevel level, BlockPos pos, boolean further, AABB entityBox) {
        double y = pos.getY() + (further ? -1.0 : 0.0);
        for (BlockPos cell : further ? List.of(pos, pos.below()) : List.of(pos)) {
            for (AABB local : level.getBlockState(cell).getCollisionShape(level, cell).toAabbs()) {
                AABB box = local.move(cell.getX(), cell.getY(), cell.getZ());
                if (box.maxY <= entityBox.minY && box.minX < entityBox.maxX && box.maxX > entityBox.minX
                        && box.minZ < entityBox.maxZ && box.maxZ > entityBox.minZ) {
                    y = Math.max(y, box.maxY);
                }
            }
        }
        return y;
    }

    /** Posts FinalizeSpawnEvent and, unless it is cancelled, runs the mob's own finalizeSpawn. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevel level, EntitySpawnReason reason,
                                                  SpawnGroupData data) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(),
                level.getCurrentDifficultyAt(mob.blockPosition()), reason, data, null);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return null;
        return mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** Monsters are the only kind kept out of peaceful worlds. */
    public boolean isAllowedInPeaceful() {
        return category != MobCategory.MONSTER;
    }

    public ResourceKey<EntityType<?>> key() {
        return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public String toString() {
        Object id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id != null ? id.toString() : key != null ? key.toString() : "entity_type";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        /** Network tracking range in chunks; nothing is sent over a network here. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        /** Network update interval in ticks; nothing is sent over a network here. */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, key);
        }
    }
}
