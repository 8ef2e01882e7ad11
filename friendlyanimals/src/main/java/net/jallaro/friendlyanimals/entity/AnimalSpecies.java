/*
 * Holds the fixed data for each friendly animal species and links each constant to the rest of the
 * mod. Each constant stores its id, whether it has sex variants, its health and its speed. Three
 * item tag keys are built from the id when the enum is first loaded. Phase durations and phase
 * support are looked up in AnimalPhaseRules by id. Two exhaustive switches map each constant to
 * its config entry and its registered entity type, and fromType does the reverse lookup by
 * scanning the constants.
 */
package net.jallaro.friendlyanimals.entity;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Arguments: id, sex variants, max health, base movement speed. The id also names this species'
 * item tags and is its key in AnimalPhaseRules.
 */
public enum AnimalSpecies {
    /**
     * Declaration order matters to fromType, which returns the first constant whose entity type
     * matches.
     */
    RACCOON("raccoon", true, 12.0, 0.24),
    RED_PANDA("red_panda", false, 12.0, 0.22),
    GUNDI("gundi", false, 8.0, 0.20),
    BROWN_BEAR("brown_bear", false, 24.0, 0.20),
    SQUIRREL("squirrel", false, 6.0, 0.22),
    DEER("deer", true, 16.0, 0.22),
    OTTER("otter", false, 10.0, 0.16),
    DUCK("duck", false, 6.0, 0.15),
    SKUNK("skunk", false, 8.0, 0.18),
    PENGUIN("penguin", false, 10.0, 0.16),
    OWL("owl", false, 10.0, 0.20),
    SEAL("seal", false, 16.0, 0.14),
    OPOSSUM("opossum", false, 8.0, 0.18);

    private final String id;
    private final boolean sexVariants;
    private final double maxHealth;
    private final double movementSpeed;
    /**
     * The three tag keys are built once per constant in the constructor rather than on each call.
     */
    private final TagKey<Item> food;
    private final TagKey<Item> breedingFood;
    private final TagKey<Item> exclusions;

    AnimalSpecies(
        final String id,
        final boolean sexVariants,
        final double maxHealth,
        final double movementSpeed
    ) {
        this.id = id;
        this.sexVariants = sexVariants;
        this.maxHealth = maxHealth;
        this.movementSpeed = movementSpeed;
        // Tags resolve as friendlyanimals:<id>_food, for example friendlyanimals:red_panda_food.
        this.food = itemTag(id + "_food");
        this.breedingFood = itemTag(id + "_breeding_food");
        this.exclusions = itemTag(id + "_food_exclusions");
    }

    /**
     * Only builds a key in the ITEM registry; it does not check that any tag by that name has
     * contents.
     */
    private static TagKey<Item> itemTag(final String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("friendlyanimals", path));
    }

    public String id() {
        return this.id;
    }

    public boolean hasSexVariants() {
        return this.sexVariants;
    }

    /**
     * A fixed list rather than a constructor argument, so a new semi-aquatic species must be added
     * here as well.
     */
    public boolean isSemiAquatic() {
        return this == OTTER || this == DUCK || this == PENGUIN || this == SEAL;
    }

    /**
     * Only DEER returns true, and this is separate from hasSexVariants: RACCOON has sex variants
     * but returns false here.
     */
    public boolean requiresOppositeSex() {
        return this == DEER;
    }

    public double maxHealth() {
        return this.maxHealth;
    }

    public double movementSpeed() {
        return this.movementSpeed;
    }

    public TagKey<Item> food() {
        return this.food;
    }

    public TagKey<Item> breedingFood() {
        return this.breedingFood;
    }

    public TagKey<Item> foodExclusions() {
        return this.exclusions;
    }

    /**
     * Looks up by the string id, so the id must match the key used in AnimalPhaseRules.
     */
    public int durationTicks(final AnimalPhase phase) {
        return AnimalPhaseRules.durationTicks(this.id, phase);
    }

    /**
     * Negative elapsed time is clamped to 0. Looping phases wrap and others hold at their end.
     * With a 60-tick duration and 130 elapsed ticks, a looping phase gives 10 ticks = 0.5 s and a
     * non-looping one 60 ticks = 3.0 s. A looping phase needs a positive duration, or the
     * remainder throws ArithmeticException.
     */
    public float elapsedSeconds(final AnimalPhase phase, final long elapsedTicks) {
        final long safe = Math.max(0, elapsedTicks);
        final int duration = this.durationTicks(phase);
        // The remainder keeps a looping phase inside one cycle, while Math.min holds a one-shot
        // phase at its last tick.
        final long phaseTicks = phase.looping() ? safe % duration : Math.min(safe, duration);
        // Dividing by a float keeps the fraction at 20 ticks per second, so 10 ticks becomes 0.5
        // rather than 0.
        return phaseTicks / 20.0F;
    }

    /**
     * Delegates by id in the same way as durationTicks.
     */
    public boolean supports(final AnimalPhase phase) {
        return AnimalPhaseRules.supports(this.id, phase);
    }

    /**
     * This switch expression must cover every constant, so a new species cannot compile without a
     * config entry.
     */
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
            case OWL -> FriendlyAnimalsConfig.OWL;
            case SEAL -> FriendlyAnimalsConfig.SEAL;
            case OPOSSUM -> FriendlyAnimalsConfig.OPOSSUM;
        };
    }

    /**
     * Reads the FriendlyAnimals holders on every call instead of caching them, and the exhaustive
     * switch means each new constant needs its own case.
     */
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
            case OWL -> FriendlyAnimals.OWL.get();
            case SEAL -> FriendlyAnimals.SEAL.get();
            case OPOSSUM -> FriendlyAnimals.OPOSSUM.get();
        };
    }

    /**
     * Linear scan over all species. Any type not among them, including null, throws
     * IllegalArgumentException.
     */
    public static AnimalSpecies fromType(final EntityType<?> type) {
        for (final AnimalSpecies species : values()) {
            // Compares by reference, so only the same EntityType instance that the holder returns
            // counts as a match.
            if (species.entityType() == type) {
                return species;
            }
        }
        // The message shows the type's string form, which is "null" when null is passed.
        throw new IllegalArgumentException("Not a registered friendly land animal: " + type);
    }
}
