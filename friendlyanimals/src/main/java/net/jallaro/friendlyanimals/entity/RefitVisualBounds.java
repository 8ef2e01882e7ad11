/*
 * Maps a species path, age flag and appearance value to one of seven constant padding envelopes.
 */
package net.jallaro.friendlyanimals.entity;

/**
 * Fixed render-culling envelopes per species, age and appearance.
 */
public final class RefitVisualBounds {
    private static final Envelope DEER_MALE = new Envelope(1.12F, 1.12D, 0.46D);
    private static final Envelope DEER_FEMALE = new Envelope(0.87F, 0.87D, 0.04D);
    private static final Envelope DEER_BABY = new Envelope(0.84F, 0.84D, 0.40D);
    private static final Envelope RED_PANDA_ADULT = new Envelope(1.14F, 1.14D, 0.43D);
    private static final Envelope RED_PANDA_BABY = new Envelope(0.78F, 0.78D, 0.45D);
    private static final Envelope GUNDI_ADULT = new Envelope(0.39F, 0.39D, 0.32D);
    private static final Envelope GUNDI_BABY = new Envelope(0.37F, 0.37D, 0.34D);

    private RefitVisualBounds() {
    }

    /** @param species registry species path; null is returned for species without an envelope. */
    public static Envelope forVariant(String species, boolean baby, int appearance) {
        // Gundi and red panda ignore appearance; a null species throws from equals instead of
        // returning null.
        if (species.equals("gundi")) return baby ? GUNDI_BABY : GUNDI_ADULT;
        if (species.equals("red_panda")) return baby ? RED_PANDA_BABY : RED_PANDA_ADULT;
        if (!species.equals("deer")) return null;
        // Deer babies share one envelope whatever their appearance; for adults appearance 1
        // selects DEER_MALE and any other value, including 0, DEER_FEMALE.
        return baby ? DEER_BABY : (appearance == 1 ? DEER_MALE : DEER_FEMALE);
    }

    /**
     * Every constant gives pickPadding the same number as horizontalPadding, once as float and
     * once as double.
     */
    public record Envelope(float pickPadding, double horizontalPadding,
            double verticalPadding) {
    }
}
