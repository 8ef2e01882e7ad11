// Stand-in for NeoForge's MobSpawnEvent family: SpawnPlacementCheck lets listeners force a placement check to pass or fail.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    /**
     * Unlike NeoForge's base class, this one holds no mob or position.
     */
    private MobSpawnEvent() {
    }

    /** Posted when SpawnPlacements checks a position; the default result is the registered rule's answer. */
    public static class SpawnPlacementCheck extends Event {
        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }

        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final EntitySpawnReason spawnType;
        private final BlockPos pos;
        /**
         * The level, random source and default result have no getters here, while NeoForge's check
         * exposes them.
         */
        private final RandomSource random;
        private final boolean defaultResult;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, EntitySpawnReason spawnType,
                BlockPos pos, RandomSource random, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
            this.random = random;
            this.defaultResult = defaultResult;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }

        public BlockPos getPos() {
            return pos;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /** SUCCEED and FAIL override the default; DEFAULT keeps it. */
        public boolean getPlacementCheckResult() {
            return switch (result) {
                case SUCCEED -> true;
                case FAIL -> false;
                case DEFAULT -> defaultResult;
            };
        }
    }
}
