/*
 * Static per-species animation phase data, keyed by species id strings: how many ticks a phase
 * lasts and whether a species uses a phase at all. Species and phases without a special case fall
 * back to the phase's own durationTicks and, in supports, to the general rule.
 */
package net.jallaro.friendlyanimals.entity;

public final class AnimalPhaseRules {
    private AnimalPhaseRules() {
    }

    /**
     * Only the listed phases are overridden. For example, durationTicks("seal", SLEEP) gives 60,
     * while ("seal", IDLE) falls through to IDLE's default. A null or unknown species gets the
     * default, because the literal-first equals returns false instead of throwing.
     */
    public static int durationTicks(final String species, final AnimalPhase phase) {
        if ("seal".equals(species)) {
            return switch (phase) {
                case FALL_ASLEEP, WAKE_TO_STAND -> 58;
                case SLEEP, WALK -> 60;
                default -> phase.durationTicks();
            };
        }
        if ("opossum".equals(species)) {
            return switch (phase) {
                case LIE_DOWN, LIE_TO_STAND -> 44;
                case LYING, SLEEP, WALK, IDLE -> 64;
                case WAKE_UP -> 26;
                case FALL_ASLEEP -> 64;
                case WAKE_TO_STAND -> 70;
                default -> phase.durationTicks();
            };
        }
        if ("penguin".equals(species)) {
            return switch (phase) {
                case SLEEP, WALK -> 80;
                case FALL_ASLEEP -> 20;
                case WAKE_TO_STAND -> 47;
                default -> phase.durationTicks();
            };
        }
        if ("brown_bear".equals(species)) {
            return switch (phase) {
                case LIE_TO_STAND -> 45;
                case SIT_TO_STAND -> 40;
                case WAKE_TO_STAND -> 70;
                default -> phase.durationTicks();
            };
        }
        return phase.durationTicks();
    }

    /**
     * Owl, seal, opossum and penguin use fixed allowlists; an owl, for instance, supports only
     * IDLE and WALK.
     */
    public static boolean supports(final String species, final AnimalPhase phase) {
        if ("owl".equals(species)) {
            return phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK;
        }
        if ("seal".equals(species)) {
            return phase == AnimalPhase.IDLE
                || phase == AnimalPhase.WALK
                || phase == AnimalPhase.FALL_ASLEEP
                || phase == AnimalPhase.SLEEP
                || phase == AnimalPhase.WAKE_TO_STAND;
        }
        if ("opossum".equals(species)) {
            return phase == AnimalPhase.IDLE
                || phase == AnimalPhase.WALK
                || phase == AnimalPhase.LIE_DOWN
                || phase == AnimalPhase.LYING
                || phase == AnimalPhase.LIE_TO_STAND
                || phase == AnimalPhase.FALL_ASLEEP
                || phase == AnimalPhase.SLEEP
                || phase == AnimalPhase.WAKE_UP
                || phase == AnimalPhase.WAKE_TO_STAND;
        }
        if ("penguin".equals(species)) {
            return phase == AnimalPhase.IDLE
                || phase == AnimalPhase.WALK
                || phase == AnimalPhase.FALL_ASLEEP
                || phase == AnimalPhase.SLEEP
                || phase == AnimalPhase.WAKE_TO_STAND;
        }
        // Every other species supports all phases except GROOM, which only gundi supports. So
        // supports("gundi", GROOM) is true and supports("brown_bear", GROOM) is false.
        return phase != AnimalPhase.GROOM || "gundi".equals(species);
    }
}
