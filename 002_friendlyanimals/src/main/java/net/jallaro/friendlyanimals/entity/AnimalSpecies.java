/*
 * Describes each friendly animal species as fixed stats plus lookups that tie it to its config
 * section, its registered entity type and three item tags built from its id. Animation timing
 * passes through here: durationTicks takes the shared phase length from AnimalPhase and overrides
 * some phases for penguins and brown bears, and elapsedSeconds uses that species-specific length
 * to turn a tick count into playback seconds. supports limits which phases a species may enter.
 */
package net.jallaro.friendlyanimals.entity;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public enum AnimalSpecies {
	RACCOON("raccoon", true, 12.0D, 0.240D),
	RED_PANDA("red_panda", false, 12.0D, 0.220D),
	GUNDI("gundi", false, 8.0D, 0.200D),
	BROWN_BEAR("brown_bear", false, 24.0D, 0.200D),
	SQUIRREL("squirrel", false, 6.0D, 0.220D),
	DEER("deer", true, 16.0D, 0.220D),
	OTTER("otter", false, 10.0D, 0.160D),
	DUCK("duck", false, 6.0D, 0.150D),
	SKUNK("skunk", false, 8.0D, 0.180D),
	PENGUIN("penguin", false, 10.0D, 0.160D);

	private final String id;
	private final boolean sexVariants;
	private final double maxHealth;
	private final double movementSpeed;
	/**
	 * Item tags in the friendlyanimals namespace named after the id, e.g. deer gives deer_food,
	 * deer_breeding_food and deer_food_exclusions.
	 */
	private final TagKey<Item> food;
	private final TagKey<Item> breedingFood;
	private final TagKey<Item> foodExclusions;

	AnimalSpecies(String id, boolean sexVariants, double maxHealth, double movementSpeed) {
		this.id = id;
		this.sexVariants = sexVariants;
		this.maxHealth = maxHealth;
		this.movementSpeed = movementSpeed;
		this.food = itemTag(id + "_food");
		this.breedingFood = itemTag(id + "_breeding_food");
		this.foodExclusions = itemTag(id + "_food_exclusions");
	}

	private static TagKey<Item> itemTag(String path) {
		return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("friendlyanimals", path));
	}

	public String id() { return id; }
	public boolean hasSexVariants() { return sexVariants; }
	/**
	 * Semi-aquatic and opposite-sex rules are keyed to enum constants rather than constructor
	 * arguments, so a new species gets false for both unless it is added here.
	 */
	public boolean isSemiAquatic() { return this == OTTER || this == DUCK || this == PENGUIN; }
	public boolean requiresOppositeSex() { return this == DEER; }
	public double maxHealth() { return maxHealth; }
	public double movementSpeed() { return movementSpeed; }
	public TagKey<Item> food() { return food; }
	public TagKey<Item> breedingFood() { return breedingFood; }
	public TagKey<Item> foodExclusions() { return foodExclusions; }

	/**
	 * Overrides replace only the listed phases, and every other phase falls back to the
	 * AnimalPhase default. For example, BROWN_BEAR SLEEP stays at 80 ticks while its WAKE_TO_STAND
	 * becomes 70.
	 */
	public int durationTicks(AnimalPhase phase) {
		if (this == PENGUIN) {
			return switch (phase) {
				case WALK -> 80;
				case FALL_ASLEEP -> 20;
				case SLEEP -> 80;
				case WAKE_TO_STAND -> 47;
				default -> phase.durationTicks();
			};
		}
		if (this == BROWN_BEAR) {
			return switch (phase) {
				case WAKE_TO_STAND -> 70;
				case SIT_TO_STAND -> 40;
				case LIE_TO_STAND -> 45;
				default -> phase.durationTicks();
			};
		}
		return phase.durationTicks();
	}

	/**
	 * Negative ticks clamp to zero. Looping phases wrap by the species duration, one-shot phases
	 * hold at their last frame, and the result is divided by 20. Example: PENGUIN WALK at 100
	 * ticks gives 100 % 80 = 20, so 1.0 s; BROWN_BEAR WAKE_TO_STAND at 100 ticks caps at 70, so
	 * 3.5 s.
	 */
	public float elapsedSeconds(AnimalPhase phase, long elapsedTicks) {
		long ticks = Math.max(0L, elapsedTicks);
		int duration = durationTicks(phase);
		long displayed = phase.looping() ? ticks % duration : Math.min(ticks, duration);
		return displayed / 20.0F;
	}

	/**
	 * Penguins accept only five phases, with no sitting, lying, eating or grooming. Every other
	 * species accepts all phases except GROOM, which only GUNDI gets.
	 */
	public boolean supports(AnimalPhase phase) {
		if (this == PENGUIN)
			return phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK
					|| phase == AnimalPhase.FALL_ASLEEP || phase == AnimalPhase.SLEEP
					|| phase == AnimalPhase.WAKE_TO_STAND;
		return phase != AnimalPhase.GROOM || this == GUNDI;
	}

	public FriendlyAnimalsConfig.Species config() {
		return switch (this) {
			case RACCOON -> FriendlyAnimalsConfig.RACCOON;
			case RED_PANDA -> FriendlyAnimalsConfig.RED_PANDA;
			case GUNDI -> FriendlyAnimalsConfig.GUNDI;
			case BROWN_BEAR -> FriendlyAnimalsConfig.BROWN_BEAR;
			case SQUIRREL -> FriendlyAnimalsConfig.SQUIRREL;
			case DEER -> FriendlyAnimalsConfig.DEER;
			case OTTER -> FriendlyAnimalsConfig.OTTER;
			case DUCK -> FriendlyAnimalsConfig.DUCK;
			case SKUNK -> FriendlyAnimalsConfig.SKUNK;
			case PENGUIN -> FriendlyAnimalsConfig.PENGUIN;
		};
	}

	public EntityType<FriendlyAnimal> entityType() {
		return switch (this) {
			case RACCOON -> FriendlyAnimals.RACCOON.get();
			case RED_PANDA -> FriendlyAnimals.RED_PANDA.get();
			case GUNDI -> FriendlyAnimals.GUNDI.get();
			case BROWN_BEAR -> FriendlyAnimals.BROWN_BEAR.get();
			case SQUIRREL -> FriendlyAnimals.SQUIRREL.get();
			case DEER -> FriendlyAnimals.DEER.get();
			case OTTER -> FriendlyAnimals.OTTER.get();
			case DUCK -> FriendlyAnimals.DUCK.get();
			case SKUNK -> FriendlyAnimals.SKUNK.get();
			case PENGUIN -> FriendlyAnimals.PENGUIN.get();
		};
	}

	/**
	 * Linear search comparing each species' entity type by reference. A type outside these ten
	 * species throws rather than returning null.
	 */
	public static AnimalSpecies fromType(EntityType<?> type) {
		for (AnimalSpecies species : values())
			if (species.entityType() == type) return species;
		throw new IllegalArgumentException("Not a registered friendly land animal: " + type);
	}
}
