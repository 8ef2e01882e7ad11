/*
 * Builds one NeoForge config spec in a static initializer: a "species" section with one subsection
 * per animal, each given its own default spawn weight and group sizes, followed by a top-level
 * "population" section. Every accessor returns the configured value once SPEC is loaded and the
 * declared default before that, so callers can query settings before the config file has been
 * read. The push/pop order sets the key paths, so the species subsections must all close before
 * the population section opens.
 */
package net.jallaro.friendlyanimals.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FriendlyAnimalsConfig {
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
    public static final Population POPULATION;

    static {
        // One builder is shared by every Species and by Population, so the order of the
        // constructor calls below is the order of the sections in the file.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Species settings. Disabling a species stops new animals without removing saved ones.",
                "Food choices are customized with the mod's item tags in a datapack.").push("species");
        // Arguments are the default weight, minimum group and maximum group, so a capybara
        // defaults to weight 4 with groups of 2 to 3.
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
        // Closes "species" so the population section lands at the top level rather than inside the
        // last species.
        builder.pop();
        POPULATION = new Population(builder);
        // Built only after every value is defined; the accessors in both nested classes test this
        // spec's isLoaded() to choose between live and default values.
        SPEC = builder.build();
    }

    private FriendlyAnimalsConfig() {}

    /**
     * Settings for a nearby-animal cap that counts all species and ages together.
     */
    public static final class Population {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.IntValue maxNearbyAnimals;
        public final ModConfigSpec.IntValue radius;

        private Population(ModConfigSpec.Builder builder) {
            builder.push("population");
            enabled = builder.comment(
                "Limit new nearby Friendly Animals across all species and ages.",
                "Existing animals, naming, care, loading and transport remain available."
            ).define("enabled", true);
            // Defaults to 48 animals, accepted from 1 to 1024.
            maxNearbyAnimals = builder.comment(
                "Maximum existing nearby animals before a new admission is refused.",
                "Initial gameplay default, not a performance guarantee or a global world cap."
            ).defineInRange("maxNearbyAnimals", 48, 1, 1024);
            // Defaults to 32 blocks, accepted from 1 to 64.
            radius = builder.comment("Loaded-area counting radius in blocks; never loads chunks.")
                .defineInRange("radius", 32, 1, 64);
            builder.pop();
        }

        public boolean isEnabled() {
            // Before the config loads this yields the default, true, so the cap is active from the
            // start.
            return SPEC.isLoaded() ? enabled.get() : enabled.getDefault();
        }

        public int maximumNearbyAnimals() {
            return SPEC.isLoaded() ? maxNearbyAnimals.get() : maxNearbyAnimals.getDefault();
        }

        public int radiusBlocks() {
            return SPEC.isLoaded() ? radius.get() : radius.getDefault();
        }
    }

    public static final class Species {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.BooleanValue naturalSpawning;
        public final ModConfigSpec.IntValue spawnWeight;
        public final ModConfigSpec.IntValue minGroupSize;
        public final ModConfigSpec.IntValue maxGroupSize;

        /**
         * Each species gets its own subsection keyed by name; squirrel is the only name whose
         * "enabled" defaults to false.
         */
        private Species(ModConfigSpec.Builder builder, String name, int weight, int min, int max) {
            builder.push(name);
            enabled = builder.comment(
                    "Allow new animals, including spawn eggs, spawners and breeding.",
                    "Existing animals remain in the world and can still be cared for.")
                .define("enabled", !name.equals("squirrel"));
            naturalSpawning = builder.comment(
                "Allow natural and chunk-generation spawning; eggs and breeding stay available.",
                "Restart the world/server after changing spawn settings.")
                .define("naturalSpawning", true);
            spawnWeight = builder.comment("Relative selection weight, not a percent. Zero disables natural spawning.")
                .defineInRange("spawnWeight", weight, 0, 1000);
            minGroupSize = builder.comment("Minimum attempted group size. Actual groups may be smaller due to terrain.")
                .defineInRange("minGroupSize", min, 1, 8);
            maxGroupSize = builder.comment("Maximum attempted group size; values below minGroupSize are clamped to it.")
                .defineInRange("maxGroupSize", max, 1, 8);
            builder.pop();
        }

        /**
         * All three checks must pass: the species is enabled, naturalSpawning is on, and the
         * weight is above zero, so a weight of 0 blocks natural spawning even when naturalSpawning
         * is true.
         */
        public boolean allowsNaturalSpawning() {
            return isEnabled() && (SPEC.isLoaded() ? naturalSpawning.get() : naturalSpawning.getDefault())
                && naturalSpawnWeight() > 0;
        }

        public int naturalSpawnWeight() {
            return SPEC.isLoaded() ? spawnWeight.get() : spawnWeight.getDefault();
        }

        public int minimumGroupSize() {
            return SPEC.isLoaded() ? minGroupSize.get() : minGroupSize.getDefault();
        }

        /**
         * A maximum below the minimum is raised to it: with min 3 and max 2 configured this
         * returns 3, so callers can rely on min not exceeding max.
         */
        public int maximumGroupSize() {
            return Math.max(
                minimumGroupSize(),
                SPEC.isLoaded() ? maxGroupSize.get() : maxGroupSize.getDefault()
            );
        }

        public boolean isEnabled() {
            return SPEC.isLoaded() ? enabled.get() : enabled.getDefault();
        }
    }
}
