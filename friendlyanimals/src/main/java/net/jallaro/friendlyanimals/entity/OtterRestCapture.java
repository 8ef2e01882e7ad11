/*
 * Holds a captured animation state: the current phase and time, the previous phase and time, a
 * blend weight from 0 to 1, and the game tick of capture. The compact constructor rejects any
 * out-of-range value. encode writes the six fields as comma-separated text, and decode parses them
 * back, returning empty for any malformed or invalid string.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.Optional;

public record OtterRestCapture(AnimalPhase phase, float seconds, AnimalPhase previous,
                               float previousSeconds, float blend, long captureTick) {
    public static final float ENTRY_BLEND_SECONDS = 0.20F;
    public static final int RECOVERY_TICKS = 12;
    /**
     * 12 ticks at 20 ticks per second gives 0.6 seconds.
     */
    public static final float RECOVERY_SECONDS = RECOVERY_TICKS / 20.0F;

    /**
     * Times must be finite and lie between zero and the phase's duration in seconds, blend must
     * lie within 0 to 1, and the tick must not be negative.
     */
    public OtterRestCapture {
        if (phase == null || previous == null || !validTime(phase, seconds)
                || !validTime(previous, previousSeconds) || !Float.isFinite(blend)
                || blend < 0.0F || blend > 1.0F || captureTick < 0L) {
            throw new IllegalArgumentException("Invalid otter rest capture");
        }
    }

    public String encode() {
        return phase.animationName() + "," + seconds + "," + previous.animationName()
                + "," + previousSeconds + "," + blend + "," + captureTick;
    }

    public static Optional<OtterRestCapture> decode(String value) {
        if (value == null || value.isEmpty() || value.length() > 256) return Optional.empty();
        try {
            // A limit of -1 keeps trailing empty fields, so a string ending in commas still has
            // six fields and fails in parsing instead.
            String[] fields = value.split(",", -1);
            if (fields.length != 6) return Optional.empty();
            AnimalPhase phase = exactPhase(fields[0]);
            AnimalPhase previous = exactPhase(fields[2]);
            return Optional.of(new OtterRestCapture(phase, Float.parseFloat(fields[1]),
                    previous, Float.parseFloat(fields[3]), Float.parseFloat(fields[4]),
                    Long.parseLong(fields[5])));
        } catch (IllegalArgumentException exception) {
            // Number parsing errors are IllegalArgumentException subclasses, so bad numbers,
            // unknown phases and constructor rejections all end here as empty.
            return Optional.empty();
        }
    }

    public static boolean isLocomotion(AnimalPhase phase) {
        return phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK;
    }

    public static boolean isRise(AnimalPhase phase) {
        return phase == AnimalPhase.SIT_TO_STAND || phase == AnimalPhase.LIE_TO_STAND
                || phase == AnimalPhase.WAKE_TO_STAND;
    }

    /**
     * Clamps to 0..1 and applies 6t^5 - 15t^4 + 10t^3, which starts and ends with zero slope.
     * Example: 0.25 gives about 0.1035 and 0.5 gives 0.5.
     */
    public static float ease(float value) {
        double t = Math.clamp(value, 0.0D, 1.0D);
        return (float) (t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D));
    }

    /**
     * A name is accepted only if fromName maps it to a phase whose animation name matches it
     * exactly; GROOM is always rejected.
     */
    private static AnimalPhase exactPhase(String name) {
        AnimalPhase result = AnimalPhase.fromName(name);
        if (!result.animationName().equals(name) || result == AnimalPhase.GROOM) {
            throw new IllegalArgumentException("Unsupported otter phase");
        }
        return result;
    }

    private static boolean validTime(AnimalPhase phase, float seconds) {
        return Float.isFinite(seconds) && seconds >= 0.0F
                && seconds <= phase.durationTicks() / 20.0F;
    }
}
