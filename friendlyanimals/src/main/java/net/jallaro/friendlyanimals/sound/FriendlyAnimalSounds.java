/*
 * Registers one sound event per species and sound kind (ambient, hurt, death) in the
 * friendlyanimals namespace, and maps each species to its events. Each constant comes from sound,
 * which queues a registration in SOUNDS. register must hand SOUNDS to the mod event bus so the
 * entries exist. Only after that may ambient, hurt and death resolve their holders with get.
 */
package net.jallaro.friendlyanimals.sound;

import java.util.function.Function;

import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FriendlyAnimalSounds {
    /**
     * Declared before every holder because static fields initialize in textual order; the sound
     * calls below would otherwise use a null register.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "friendlyanimals");

    /**
     * Each holder's id is friendlyanimals:entity.<species>.<action>, here entity.capybara.ambient;
     * a resource pack's sounds definition must use that same key for the event to have audio.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CAPYBARA_AMBIENT = sound("capybara", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAPYBARA_HURT = sound("capybara", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAPYBARA_DEATH = sound("capybara", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> RACCOON_AMBIENT = sound("raccoon", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> RACCOON_HURT = sound("raccoon", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> RACCOON_DEATH = sound("raccoon", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_PANDA_AMBIENT = sound("red_panda", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_PANDA_HURT = sound("red_panda", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> RED_PANDA_DEATH = sound("red_panda", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUNDI_AMBIENT = sound("gundi", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUNDI_HURT = sound("gundi", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUNDI_DEATH = sound("gundi", "death");
    /**
     * Declaration order only sets registration order; lookups go through the switches below, not
     * field position.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROWN_BEAR_AMBIENT = sound("brown_bear", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SQUIRREL_AMBIENT = sound("squirrel", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROWN_BEAR_HURT = sound("brown_bear", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SQUIRREL_HURT = sound("squirrel", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BROWN_BEAR_DEATH = sound("brown_bear", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SQUIRREL_DEATH = sound("squirrel", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEER_AMBIENT = sound("deer", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEER_HURT = sound("deer", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEER_DEATH = sound("deer", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> OTTER_AMBIENT = sound("otter", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> OTTER_HURT = sound("otter", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> OTTER_DEATH = sound("otter", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> DUCK_AMBIENT = sound("duck", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> DUCK_HURT = sound("duck", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DUCK_DEATH = sound("duck", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKUNK_AMBIENT = sound("skunk", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKUNK_HURT = sound("skunk", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKUNK_DEATH = sound("skunk", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENGUIN_AMBIENT = sound("penguin", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENGUIN_HURT = sound("penguin", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> PENGUIN_DEATH = sound("penguin", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> OWL_AMBIENT = sound("owl", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> OWL_HURT = sound("owl", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> OWL_DEATH = sound("owl", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEAL_AMBIENT = sound("seal", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEAL_HURT = sound("seal", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SEAL_DEATH = sound("seal", "death");
    public static final DeferredHolder<SoundEvent, SoundEvent> OPOSSUM_AMBIENT = sound("opossum", "ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> OPOSSUM_HURT = sound("opossum", "hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> OPOSSUM_DEATH = sound("opossum", "death");

    /**
     * No instances; all members are static.
     */
    private FriendlyAnimalSounds() {
    }

    /**
     * Builds the path as entity.<species>.<action>: sound("red_panda", "hurt") gives
     * entity.red_panda.hurt. The cast picks the register overload whose factory receives the full
     * namespaced identifier, which createVariableRangeEvent takes. A variable-range event's
     * audible distance scales with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String species, String action) {
        return SOUNDS.register("entity." + species + "." + action,
                (Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);
    }

    /**
     * Call once during mod construction; without it the holders never bind and get cannot resolve
     * them.
     */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    /**
     * This is a switch expression with no default, so the compiler requires a case for every
     * AnimalSpecies constant. Adding a species stops compilation here, in hurt and in death until
     * each has a case. For example, ambient(AnimalSpecies.OTTER) returns the event registered as
     * entity.otter.ambient. The holder is resolved on each call, so this must run after
     * registration.
     */
    public static SoundEvent ambient(AnimalSpecies species) {
        return switch (species) {
            case RACCOON -> RACCOON_AMBIENT.get();
            case RED_PANDA -> RED_PANDA_AMBIENT.get();
            case GUNDI -> GUNDI_AMBIENT.get();
            case BROWN_BEAR -> BROWN_BEAR_AMBIENT.get();
            case SQUIRREL -> SQUIRREL_AMBIENT.get();
            case DEER -> DEER_AMBIENT.get();
            case OTTER -> OTTER_AMBIENT.get();
            case DUCK -> DUCK_AMBIENT.get();
            case SKUNK -> SKUNK_AMBIENT.get();
            case PENGUIN -> PENGUIN_AMBIENT.get();
            case OWL -> OWL_AMBIENT.get();
            case SEAL -> SEAL_AMBIENT.get();
            case OPOSSUM -> OPOSSUM_AMBIENT.get();
        };
    }

    /**
     * Same species mapping as ambient, returning the event registered under entity.<species>.hurt;
     * the same exhaustiveness and timing rules apply.
     */
    public static SoundEvent hurt(AnimalSpecies species) {
        return switch (species) {
            case RACCOON -> RACCOON_HURT.get();
            case RED_PANDA -> RED_PANDA_HURT.get();
            case GUNDI -> GUNDI_HURT.get();
            case BROWN_BEAR -> BROWN_BEAR_HURT.get();
            case SQUIRREL -> SQUIRREL_HURT.get();
            case DEER -> DEER_HURT.get();
            case OTTER -> OTTER_HURT.get();
            case DUCK -> DUCK_HURT.get();
            case SKUNK -> SKUNK_HURT.get();
            case PENGUIN -> PENGUIN_HURT.get();
            case OWL -> OWL_HURT.get();
            case SEAL -> SEAL_HURT.get();
            case OPOSSUM -> OPOSSUM_HURT.get();
        };
    }

    /**
     * Same species mapping again, returning the event registered under entity.<species>.death.
     */
    public static SoundEvent death(AnimalSpecies species) {
        return switch (species) {
            case RACCOON -> RACCOON_DEATH.get();
            case RED_PANDA -> RED_PANDA_DEATH.get();
            case GUNDI -> GUNDI_DEATH.get();
            case BROWN_BEAR -> BROWN_BEAR_DEATH.get();
            case SQUIRREL -> SQUIRREL_DEATH.get();
            case DEER -> DEER_DEATH.get();
            case OTTER -> OTTER_DEATH.get();
            case DUCK -> DUCK_DEATH.get();
            case SKUNK -> SKUNK_DEATH.get();
            case PENGUIN -> PENGUIN_DEATH.get();
            case OWL -> OWL_DEATH.get();
            case SEAL -> SEAL_DEATH.get();
            case OPOSSUM -> OPOSSUM_DEATH.get();
        };
    }
}
