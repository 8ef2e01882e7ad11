/*
 * Wraps a NeoForge join event around an entity so the population policy in LocalAnimalPopulation
 * can treat it as a pending join. Callers open it with try-with-resources and call allowed().
 * close() then cancels the event, which ends the pending state and flags the admission as closed.
 */
package net.jallaro.friendlyanimals.platform;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.LocalAnimalPopulation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Applies the shared population policy to an entity joining a server level. */
public final class Admission implements AutoCloseable {
    private final ServerLevel level;
    private final Entity entity;
    // The population policy counts pending joins; this one stays pending until the admission closes.
    private final EntityJoinLevelEvent join;
    private boolean closed;

    public Admission(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
        this.join = new EntityJoinLevelEvent(entity, level, false);
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * True once close() has run, whether or not allowed() returned true.
     */
    public boolean isCanceled() {
        return closed;
    }

    public boolean allowed() {
        // An animal that has joined a world before is admitted without checking config or
        // population. Otherwise its species must be enabled and the policy must admit the event.
        if (entity instanceof FriendlyAnimal animal) {
            return animal.hasPreviouslyJoinedWorld() ||
                    (animal.getSpecies().config().isEnabled() && LocalAnimalPopulation.admit(join));
        }
        // Capybara is checked against its own config flag rather than a species config.
        if (entity instanceof Capybara capybara) {
            return capybara.hasPreviouslyJoinedWorld() ||
                    (FriendlyAnimalsConfig.CAPYBARA.isEnabled() && LocalAnimalPopulation.admit(join));
        }
        // Entities of any other type are never limited here.
        return true;
    }

    @Override
    public void close() {
        this.closed = true;
        // Cancelling the event is what stops it counting as pending.
        join.setCanceled(true);
    }

    /**
     * True only when the entity's server level resolves its UUID to this exact instance, so
     * another entity sharing the UUID does not count.
     */
    public static boolean isInserted(Entity entity) {
        return entity.level() instanceof ServerLevel level && level.getEntity(entity.getUUID()) == entity;
    }
}
