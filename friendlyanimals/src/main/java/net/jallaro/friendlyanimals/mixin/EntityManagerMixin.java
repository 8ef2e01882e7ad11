/*
 * Wraps the entity section manager's addEntity so that friendly animals newly added to a server
 * level must pass an Admission check before the normal insertion runs. Disk loads, other entities
 * and non-server levels go straight to the original call.
 */
package net.jallaro.friendlyanimals.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.jallaro.friendlyanimals.entity.LocalAnimalPopulation;
import net.jallaro.friendlyanimals.platform.Admission;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;

/** Admits own species at the level's final entity gate; entities loaded from disk pass through. */
@Mixin(PersistentEntitySectionManager.class)
public abstract class EntityManagerMixin {
    @WrapMethod(method = "addEntity(Lnet/minecraft/world/level/entity/EntityAccess;Z)Z")
    private boolean friendlyanimals$admit(EntityAccess entity, boolean loadedFromDisk,
                                          Operation<Boolean> original) {
        if (!loadedFromDisk && entity instanceof Entity mob &&
                LocalAnimalPopulation.isFriendlyAnimal(mob) && mob.level() instanceof ServerLevel level) {
            // The admission is closed once the call returns, whether or not the entity was
            // inserted.
            try (Admission admission = new Admission(level, mob)) {
                // If admission is refused, the original insertion never runs and false is
                // returned.
                return admission.allowed() && original.call(entity, false);
            }
        }
        return original.call(entity, loadedFromDisk);
    }
}
