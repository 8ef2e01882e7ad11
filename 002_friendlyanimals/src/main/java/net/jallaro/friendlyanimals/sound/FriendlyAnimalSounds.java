/*
 * Registers the mod's entity sound events in the game's sound-event registry under the
 * friendlyanimals namespace, and maps each species to its ambient, hurt and death sound. Each
 * public holder is created while the class initializes: sound queues an entry in the shared
 * deferred register. register must then attach that register to the mod event bus so the queued
 * entries are actually created. The ambient, hurt and death lookups resolve a holder with get, so
 * they only work after registration has run.
 */
package net.jallaro.friendlyanimals.sound;

import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.function.Function;

public final class FriendlyAnimalSounds {
	/**
	 * Must stay declared above the holders. Static fields initialize in textual order, so if this
	 * were moved below them, sound would see a null register while building them.
	 */
	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT,
			"friendlyanimals");

	/**
	 * Holders are queued here at class initialization but stay unbound until the register has run
	 * on the bus.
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

	private FriendlyAnimalSounds() {
	}

	/**
	 * Builds the registry path as entity.<species>.<action>, so sound("red_panda", "hurt") yields
	 * friendlyanimals:entity.red_panda.hurt. The cast selects the register overload that passes
	 * the full id to the factory. createVariableRangeEvent makes an event whose hearing range
	 * grows with volume.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> sound(final String species, final String action) {
		return SOUNDS.register("entity." + species + "." + action,
				(Function<Identifier, SoundEvent>) SoundEvent::createVariableRangeEvent);
	}

	/**
	 * Call once with the mod event bus during setup; without it none of the holders ever resolve.
	 */
	public static void register(final IEventBus bus) {
		SOUNDS.register(bus);
	}

	/**
	 * Picks the species' ambient holder and resolves it. PENGUIN has no sound here and yields
	 * null, so callers must accept a null result. The switch has no default, so any new species
	 * constant must be handled here, in hurt and in death, or the class won't compile.
	 */
	public static SoundEvent ambient(final AnimalSpecies species) {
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
			case PENGUIN -> null;
		};
	}

	/**
	 * Same mapping as ambient, but for the hurt sound; again null for PENGUIN.
	 */
	public static SoundEvent hurt(final AnimalSpecies species) {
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
			case PENGUIN -> null;
		};
	}

	/**
	 * Death-sound counterpart of ambient and hurt; PENGUIN maps to null.
	 */
	public static SoundEvent death(final AnimalSpecies species) {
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
			case PENGUIN -> null;
		};
	}
}
