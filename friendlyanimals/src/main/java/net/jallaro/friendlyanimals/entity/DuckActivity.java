package net.jallaro.friendlyanimals.entity;

/**
 * Optional duck-only micro-animations.
 */
public enum DuckActivity {
    /**
     * The ordinal is the id used by fromId; NONE has no clip or length and is what any
     * out-of-range id gives.
     */
    NONE("", 0, false),
    WING_STRETCH("wing_stretch", 40, false),
    PREEN("preen", 60, false),
    DABBLE("dabble", 40, true);

    private static final DuckActivity[] VALUES = values();

    private final String clip;
    private final int ticks;
    private final boolean waterOnly;

    DuckActivity(String clip, int ticks, boolean waterOnly) {
        this.clip = clip;
        this.ticks = ticks;
        this.waterOnly = waterOnly;
    }

    public String clip() { return clip; }
    public int durationTicks() { return ticks; }
    public boolean waterOnly() { return waterOnly; }

    /** Horizontal clearance required around the duck's bounding box. */
    public static double horizontalMargin(boolean baby) {
        return baby ? 0.2 : 0.35;
    }

    /**
     * Immersion is the water surface height minus the duck's feet Y, in blocks.
     */
    public static double minimumDabbleImmersion(boolean baby) {
        return baby ? 0.115 : 0.26;
    }

    public static double maximumDabbleImmersion(boolean baby) {
        return baby ? 0.141 : 0.31;
    }

    /** Upper immersion bound used while a dabble is already running. */
    public static double maximumDabbleContinuationImmersion(boolean baby) {
        return baby ? 0.142 : 0.31;
    }

    /**
     * Whether the given immersion depth lies within the dabble range, using the
     * continuation upper bound for an activity that is already running.
     */
    public static boolean acceptsDabbleImmersion(boolean baby, double immersion, boolean continuing) {
        // Both bounds are inclusive: an adult at 0.28 passes, and one at 0.32 fails either way.
        return immersion >= minimumDabbleImmersion(baby)
                && immersion <= (continuing
                ? maximumDabbleContinuationImmersion(baby) : maximumDabbleImmersion(baby));
    }

    public static DuckActivity fromId(int id) {
        return id < 0 || id >= VALUES.length ? NONE : VALUES[id];
    }
}
