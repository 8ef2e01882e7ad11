// Stand-in for NeoForge's FinalizeSpawnEvent: posted before a mob's finalizeSpawn; setSpawnCancelled keeps the mob out of the level.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Cancelling skips finalizeSpawn only; setSpawnCancelled(true) stops the spawn itself. */
public class FinalizeSpawnEvent extends Event implements ICancellableEvent {
    private final Mob entity;
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;
    private final DifficultyInstance difficulty;
    private final EntitySpawnReason spawnType;
    private final SpawnGroupData spawnData;
    private final Object spawner;

    public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, double x, double y, double z,
            DifficultyInstance difficulty, EntitySpawnReason spawnType, SpawnGroupData spawnData, Object spawner) {
        this.entity = entity;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
        this.spawner = spawner;
    }

    public Mob getEntity() {
        return entity;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public DifficultyInstance getDifficulty() {
        return difficulty;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    public SpawnGroupData getSpawnData() {
        return spawnData;
    }

    /** Whether the mob will be kept out of the level; the flag lives on the mob. */
    public boolean isSpawnCancelled() {
        return entity.isSpawnCancelled();
    }

    public void setSpawnCancelled(boolean cancelled) {
        entity.setSpawnCancelled(cancelled);
    }
}
