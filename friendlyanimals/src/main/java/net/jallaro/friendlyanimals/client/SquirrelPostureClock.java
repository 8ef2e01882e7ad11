/*
 * Produces a posture weight with hysteresis. Speed at or above START_SPEED marks the squirrel as
 * moving, and the weight climbs over LOWER_SECONDS. Speed at or below STOP_SPEED for QUIET_SECONDS
 * ends moving, and the weight falls over RISE_SECONDS. Speeds between the two thresholds keep the
 * current state, and the walk weight is replaced by an eased speed ratio that is full at 0.045.
 */
package net.jallaro.friendlyanimals.client;

/** Tracks a posture weight that grows while moving and falls after a quiet period. */
public final class SquirrelPostureClock {
    public static final float START_SPEED = 0.012F;
    public static final float STOP_SPEED = 0.008F;
    public static final double QUIET_SECONDS = 0.35D;
    public static final double LOWER_SECONDS = 0.55D;
    public static final double RISE_SECONDS = 0.80D;
    private boolean initialized;
    private boolean moving;
    private double previousSeconds;
    private double quietSince = Double.NaN;
    private float progress;

    public ApprovedAnimalAsset.Locomotion update(ApprovedAnimalAsset.Locomotion base,
            float animationSpeed, double seconds) {
        if (!Double.isFinite(seconds)) {
            // A non-finite time reuses the last time, so elapsed becomes zero.
            seconds = initialized ? previousSeconds : 0.0D;
        }
        float speed = Float.isFinite(animationSpeed) ? Math.max(0.0F, animationSpeed) : 0.0F;
        if (!initialized) {
            moving = speed >= START_SPEED;
            progress = moving ? 1.0F : 0.0F;
            previousSeconds = seconds;
            initialized = true;
        }
        double elapsed = Math.max(0.0D, seconds - previousSeconds);
        // Time running backward restarts the quiet timer.
        if (seconds < previousSeconds) {
            quietSince = Double.NaN;
        }
        previousSeconds = seconds;
        if (speed >= START_SPEED) {
            moving = true;
            quietSince = Double.NaN;
        } else if (moving) {
            if (speed <= STOP_SPEED) {
                if (Double.isNaN(quietSince)) {
                    quietSince = seconds;
                }
                if (seconds - quietSince >= QUIET_SECONDS) {
                    moving = false;
                    // Only the time past the quiet threshold counts toward falling, so the weight
                    // does not drop during the quiet window itself. E.g. after 0.40 s of quiet, at
                    // most 0.05 s of fall applies.
                    elapsed = Math.min(elapsed, Math.max(0.0D, seconds - quietSince - QUIET_SECONDS));
                }
            } else {
                quietSince = Double.NaN;
            }
        }
        // E.g. 0.1 s while moving adds 0.1 / 0.55 ≈ 0.18, and 0.1 s while not moving removes 0.1 /
        // 0.8 = 0.125.
        progress = Math.clamp(progress + (float) (moving ? elapsed / LOWER_SECONDS : -elapsed / RISE_SECONDS), 0.0F, 1.0F);
        return new ApprovedAnimalAsset.Locomotion(base.idleSeconds(), base.walkSeconds(),
                ApprovedAnimalAsset.Locomotion.ease(speed / 0.045F), base.runWeight(),
                base.raccoonContact(), ApprovedAnimalAsset.Locomotion.ease(progress));
    }
}
