/*
 * Builds a NeoForge config spec in a static initializer. It has one section per species, each with
 * enable switches, a spawn weight and group-size bounds, followed by a shared population section.
 * Accessors return the live value once the spec is loaded and the declared default before that, so
 * callers work in either phase. The natural spawn weight combines each species weight with the
 * global multiplier, and the group maximum is never allowed below the minimum.
 */
package net.jallaro.friendlyanimals.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Gameplay controls for each species and for the nearby population cap.
 */
public final class FriendlyAnimalsConfig {
  /** Static ModConfigSpec. Reads before the config is loaded fall back to defaults. */
  public static final ModConfigSpec SPEC;
  public static final Species CAPYBARA;
  public static final Species RACCOON;
  public static final Species RED_PANDA;
  public static final Species GUNDI;
  public static final Species BROWN_BEAR;
  public static final Species SQUIRREL;
  public static final Species DEER;
  public static final Species OTTER;
  public static final Species DUCK;
  public static final Species SKUNK;
  public static final Species PENGUIN;
  public static final Species OWL;
  public static final Species SEAL;
  public static final Species OPOSSUM;
  public static final Population POPULATION;

  static {
    ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
    builder.comment("Species settings. Disabling a species stops new animals without removing saved ones.",
        "Food choices are customized with the mod's item tags in a datapack.").push("species");

    // The numbers after the name are the default spawn weight, minimum group size and maximum
    // group size. Capybara therefore defaults to weight 4 with groups of 2 to 3.
    CAPYBARA = new Species(builder, "capybara", 4, 2, 3);
    RACCOON = new Species(builder, "raccoon", 3, 1, 2);
    RED_PANDA = new Species(builder, "red_panda", 2, 1, 2);
    GUNDI = new Species(builder, "gundi", 4, 2, 3);
    BROWN_BEAR = new Species(builder, "brown_bear", 1, 1, 2);
    SQUIRREL = new Species(builder, "squirrel", 3, 1, 2);
    DEER = new Species(builder, "deer", 2, 2, 3);
    OTTER = new Species(builder, "otter", 1, 1, 2);
    DUCK = new Species(builder, "duck", 3, 2, 4);
    SKUNK = new Species(builder, "skunk", 2, 1, 2);
    PENGUIN = new Species(builder, "penguin", 2, 2, 4);
    OWL = new Species(builder, "owl", 2, 1, 2);
    SEAL = new Species(builder, "seal", 3, 2, 3);
    OPOSSUM = new Species(builder, "opossum", 3, 1, 2);
    // Popping here makes the population section a sibling of the species section rather than a
    // child of it.
    builder.pop();
    POPULATION = new Population(builder);
    // The spec is built only after every define and every matching pop.
    SPEC = builder.build();
  }

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private FriendlyAnimalsConfig() {
  }

  /** Global nearby population soft cap and spawn availability controls. */
  public static final class Population {
    /** Relative natural-spawn availability multiplier for every species. */
    public final ModConfigSpec.DoubleValue naturalSpawnWeightMultiplier;
    /** Enables the nearby population cap. */
    public final ModConfigSpec.BooleanValue enabled;
    /** Maximum nearby Friendly Animals before new admissions are refused. */
    public final ModConfigSpec.IntValue maxNearbyAnimals;
    /** Counting radius in blocks. */
    public final ModConfigSpec.IntValue radius;

    private Population(ModConfigSpec.Builder builder) {
      builder.push("population");
      naturalSpawnWeightMultiplier = builder.comment("1.1 availability tuning: multiplies every positive per-species spawnWeight, without changing habitats, group sizes or vanilla caps.",
              "New setting defaults to 2.0 even when upgrading an existing config. Set 1.0 for previous weights; explicit disabled/zero species remain disabled.",
              "Restart the world/server after changing spawn settings.")
          .defineInRange("naturalSpawnWeightMultiplier", 2.0D, .25D, 4D);
      enabled = builder.comment("Limit new nearby Friendly Animals across all species and ages.",
          "Existing animals, naming, care, loading and transport remain available.").define("enabled", true);
      maxNearbyAnimals = builder.comment("Maximum existing nearby animals before a new admission is refused.",
          "Initial gameplay default, not a performance guarantee or a global world cap.").defineInRange("maxNearbyAnimals", 48, 1, 1024);
      radius = builder.comment("Loaded-area counting radius in blocks; never loads chunks.").defineInRange("radius", 32, 1, 64);
      builder.pop();
    }

    /** Whether the soft cap is active. */
    public boolean isEnabled() {
      // Checking isLoaded first means reads made before the config file loads get the declared
      // default. Every accessor in this file repeats this pattern.
      return SPEC.isLoaded() ? enabled.get() : enabled.getDefault();
    }

    public int maximumNearbyAnimals() {
      return SPEC.isLoaded() ? maxNearbyAnimals.get() : maxNearbyAnimals.getDefault();
    }

    public double spawnMultiplier() {
      return SPEC.isLoaded() ? naturalSpawnWeightMultiplier.get() : naturalSpawnWeightMultiplier.getDefault();
    }

    public int radiusBlocks() {
      return SPEC.isLoaded() ? radius.get() : radius.getDefault();
    }
  }

  /** Per-species on/off switch and small group-size clamps. */
  public static final class Species {
    /** Allows newly placed, bred, spawn-egg, spawner or natural animals of this species. */
    public final ModConfigSpec.BooleanValue enabled;
    /** Allows natural and chunk-generation spawning after the animal is enabled. */
    public final ModConfigSpec.BooleanValue naturalSpawning;
    /** Relative natural biome-selection weight; zero disables natural entries. */
    public final ModConfigSpec.IntValue spawnWeight;
    /** Smallest number of animals attempted per valid natural placement. */
    public final ModConfigSpec.IntValue minGroupSize;
    /** Largest number of animals attempted per valid natural placement. */
    public final ModConfigSpec.IntValue maxGroupSize;

    /**
     * Each call pushes a section named by the id, defines its five values and pops, so the next
     * species starts back inside the species section.
     */
    private Species(ModConfigSpec.Builder builder, String id, int weight, int min, int max) {
      builder.push(id);
      enabled = builder.comment("Allow new animals, including spawn eggs, spawners and breeding.",
          "Existing animals remain in the world and can still be cared for.").define("enabled", !id.equals("squirrel"));
      naturalSpawning = builder.comment("Allow natural and chunk-generation spawning; eggs and breeding stay available.",
          "Restart the world/server after changing spawn settings.").define("naturalSpawning", true);
      spawnWeight = builder.comment("Relative selection weight, not a percent. Zero disables natural spawning.")
          .defineInRange("spawnWeight", weight, 0, 1000);
      minGroupSize = builder.comment("Minimum attempted group size. Actual groups may be smaller due to terrain.")
          .defineInRange("minGroupSize", min, 1, 8);
      maxGroupSize = builder.comment("Maximum attempted group size; values below minGroupSize are clamped to it.")
          .defineInRange("maxGroupSize", max, 1, 8);
      builder.pop();
    }

    public boolean allowsNaturalSpawning() {
      // Natural spawning needs all three conditions: the species is enabled, its natural switch is
      // on, and its scaled weight is above zero, which holds only when the configured weight is
      // nonzero.
      return isEnabled() && (SPEC.isLoaded() ? naturalSpawning.get() : naturalSpawning.getDefault()) && naturalSpawnWeight() > 0;
    }

    /**
     * Scales the configured weight by the population multiplier, rounds it and clamps it to
     * 1..1000, while zero stays zero so a disabled entry is never revived. For example, 4 × 2.0 =
     * 8; 1 × 0.25 = 0.25 rounds to 0 but is raised to 1; and 400 × 4 = 1600 is cut to 1000.
     */
    public int naturalSpawnWeight() {
      int configured = SPEC.isLoaded() ? spawnWeight.get() : spawnWeight.getDefault();
      if (configured == 0) return 0;
      // POPULATION is assigned after every species in the static block, so this method must not
      // run during class initialization.
      double scaled = configured * POPULATION.spawnMultiplier();
      return Math.max(1, Math.min(1000, (int)Math.round(scaled)));
    }

    public int minimumGroupSize() {
      return SPEC.isLoaded() ? minGroupSize.get() : minGroupSize.getDefault();
    }

    /**
     * The two sizes have independent 1..8 ranges, so a maximum below the minimum is lifted to it.
     * A minimum of 3 with a maximum of 2 yields 3.
     */
    public int maximumGroupSize() {
      int loadedMax = SPEC.isLoaded() ? maxGroupSize.get() : maxGroupSize.getDefault();
      return Math.max(minimumGroupSize(), loadedMax);
    }

    /** Whether this species may be created from any supported source. */
    public boolean isEnabled() {
      return SPEC.isLoaded() ? enabled.get() : enabled.getDefault();
    }
  }
}
