// Stand-in for Minecraft's EntitySpawnReason: why an entity is being created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    STRUCTURE,
    CHUNK_GENERATION,
    SPAWNER,
    TRIAL_SPAWNER,
    BREEDING,
    SPAWN_ITEM_USE,
    COMMAND,
    DISPENSER,
    LOAD,
    DIMENSION_TRAVEL;

    /** Trial spawners place mobs whatever the light level. */
    public static boolean ignoresLightRequirements(EntitySpawnReason reason) {
        return reason == TRIAL_SPAWNER;
    }
}
