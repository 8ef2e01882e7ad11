/*
 * Amphibious path navigation that differs from its parent only in reporting that the mob can
 * float, for every mob and level given.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.Level;

final class OtterSurfaceNavigation extends AmphibiousPathNavigation {
    OtterSurfaceNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    public boolean canFloat() {
        return true;
    }
}
