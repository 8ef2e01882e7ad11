/*
 * Event handlers that gate capybaras at three points: the spawn placement check, spawn
 * finalization and joining a level. Each point checks the config switch, and finalization and
 * joining also apply a local population limit. A capybara loaded from disk, or one that has joined
 * before, skips these checks. The join handler marks such an animal, so later finalize calls for
 * it return early.
 */
package net.jallaro.friendlyanimals.entity;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class CapybaraSpawnRules {
    private CapybaraSpawnRules() {
    }

    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        // This only forces FAIL when capybaras are disabled. Otherwise the event's result is left
        // as it was, so other placement rules decide.
        if (event.getEntityType() == FriendlyAnimals.CAPYBARA.get() && !FriendlyAnimalsConfig.CAPYBARA.isEnabled()) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Other entities are ignored, and so are spawns another handler has already cancelled.
        if (!(event.getEntity() instanceof Capybara animal) || event.isSpawnCancelled()) return;
        if (animal.hasPreviouslyJoinedWorld()) return;
        // && binds tighter than ||, so the spawn is cancelled when the config is disabled, or when
        // this is a server level and canAdd rejects the position. On other levels only the config
        // flag matters.
        if (!FriendlyAnimalsConfig.CAPYBARA.isEnabled()
                || event.getLevel() instanceof ServerLevel serverLevel
                && !LocalAnimalPopulation.canAdd(serverLevel, new Vec3(event.getX(), event.getY(), event.getZ()), animal)) {
            event.setSpawnCancelled(true);
        }
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.isCanceled()
                || event.getLevel().isClientSide()
                || !(event.getEntity() instanceof Capybara animal)) {
            return;
        }
        // Loaded or previously joined capybaras are marked and admitted without the config or
        // population check, so existing animals stay in the world.
        if (event.loadedFromDisk() || animal.hasPreviouslyJoinedWorld()) {
            animal.markJoinedWorld();
            return;
        }
        // Only brand-new capybaras reach admit, and cancelling the event keeps the capybara out of
        // the level.
        if (!FriendlyAnimalsConfig.CAPYBARA.isEnabled() || !LocalAnimalPopulation.admit(event)) {
            event.setCanceled(true);
        }
    }
}
