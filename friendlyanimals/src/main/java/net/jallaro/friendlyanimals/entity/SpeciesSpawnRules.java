/*
 * Applies the per-species enabled switch and a local population limit at three spawning points:
 * the placement check, spawn finalisation and joining a level. Animals that already joined a
 * world, or that load from disk, skip both checks, and the join handler marks them so later checks
 * skip them too.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class SpeciesSpawnRules {
    private SpeciesSpawnRules() {
    }

    /**
     * Fails placement only for entity types whose species is disabled; other types keep their
     * result.
     */
    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        for (AnimalSpecies species : AnimalSpecies.values()) {
            if (event.getEntityType() == species.entityType()
                    && !species.config().isEnabled()) {
                event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
                return;
            }
        }
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity() instanceof FriendlyAnimal animal) || event.isSpawnCancelled()) {
            return;
        }
        // An animal already marked as having joined a world skips both checks.
        if (animal.hasPreviouslyJoinedWorld()) return;
        // The population check runs only on a ServerLevel and uses the event's spawn coordinates,
        // not the entity's current position.
        if (!animal.getSpecies().config().isEnabled() || (event.getLevel() instanceof ServerLevel level
                        && !LocalAnimalPopulation.canAdd(
                        level, new Vec3(event.getX(), event.getY(), event.getZ()),
                        animal))) {
            event.setSpawnCancelled(true);
        }
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.isCanceled() || event.getLevel().isClientSide() || !(event.getEntity()
                instanceof FriendlyAnimal animal)) {
            return;
        }
        // Marking here lets both handlers skip the animal later; only a fresh, unmarked arrival
        // goes through the enabled and admission checks.
        if (event.loadedFromDisk() || animal.hasPreviouslyJoinedWorld()) {
            animal.markJoinedWorld();
        } else if (!animal.getSpecies().config().isEnabled()
                || !LocalAnimalPopulation.admit(event)) {
            event.setCanceled(true);
        }
    }
}
