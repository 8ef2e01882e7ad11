/*
 * Advances a walk-clip time from the distance travelled rather than from elapsed time, so leg
 * phase stays continuous while the walk and run blend changes. update takes the weights from the
 * asset's own locomotion and replaces its walk time with a clock fed by position change over
 * stride. updateBounded wraps update, caps how far that clock may move per render second, and can
 * override the weights by speed. The capybara overload shares the same fields and adds stride
 * cycles without scaling by a clip duration.
 */
package net.jallaro.friendlyanimals.client;

/** Keeps raccoon leg rotation continuous as locomotion crosses between clips. */
public final class RaccoonGaitClock {
    private boolean initialized;
    private boolean previousBaby;
    private float previousPosition;
    private float previousRun;
    private float previousSpeed;
    private float seconds;
    private boolean boundedInitialized;
    private double previousBoundedSeconds;

    /** Stride in blocks: at least the authored stride, widened as the animation speed grows. */
    public static float effectiveStride(float authoredStride, float animationSpeed, boolean baby) {
        // E.g. an adult at speed 0.7 gives 0.7 × 5 / 3.5 = 1.0 block, used when the authored
        // stride is shorter. Negative speeds count as zero.
        return Math.max(authoredStride, Math.max(0.0F, animationSpeed) * 5.0F / (baby ? 4.0F : 3.5F));
    }

    public ApprovedAnimalAsset.Locomotion update(ApprovedAnimalAsset asset, float position,
            float speed, float idleSeconds, boolean baby) {
        ApprovedAnimalAsset.Locomotion base = asset.locomotion(position, speed, idleSeconds, baby);
        // A change of baby state resets the baseline without advancing, because baby and adult
        // positions are scaled by different divisors.
        if (initialized && previousBaby == baby) {
            // Only forward position change counts. It is divided by 12 for babies and by 4
            // otherwise to get the same units as the stride.
            float distance = Math.max(0.0F, position - previousPosition) / (baby ? 12 : 4);
            // Run weight and speed are averaged over the two samples so the stride matches the
            // whole interval.
            float authoredStride = asset.contactStrideBlocks((previousRun + base.runWeight()) * 0.5F);
            float animationSpeed = (previousSpeed + speed) * 0.5F;
            float stride = asset.usesApprovedSquirrelElbows()
                    // Squirrels use their own cadence divisors.
                    ? Math.max(authoredStride,
                            Math.max(0.0F, animationSpeed) * 5.0F / (baby ? 6.0F : 4.58F))
                    : effectiveStride(authoredStride, animationSpeed, baby);
            // Distance over stride gives cycles, and multiplying by the walk duration turns them
            // into clip seconds. E.g. 0.5 blocks at stride 1.0 with a 1.2 s clip adds 0.6 s.
            seconds += distance / stride * asset.clips.get("walk").duration();
        }
        previousPosition = position;
        previousRun = base.runWeight();
        previousSpeed = speed;
        previousBaby = baby;
        initialized = true;
        return new ApprovedAnimalAsset.Locomotion(idleSeconds, seconds, base.walkWeight(),
                base.runWeight(), base.raccoonContact());
    }

    /** Like update, but limits the clock to maximumCadence walk cycles per second of render time. */
    public ApprovedAnimalAsset.Locomotion updateBounded(ApprovedAnimalAsset asset, float position,
            float speed, float idleSeconds, boolean baby, double renderSeconds,
            float maximumCadence) {
        if (!Double.isFinite(renderSeconds) || maximumCadence <= 0.0F || !Float.isFinite(maximumCadence)) {
            throw new IllegalArgumentException("Bounded land clock requires a finite timestamp and positive cadence");
        }
        // Keeps the clock value from before update so its advance can be clipped afterward.
        float before = seconds;
        ApprovedAnimalAsset.Locomotion base = update(asset, position, speed, idleSeconds, baby);
        if (boundedInitialized) {
            double elapsed = renderSeconds - previousBoundedSeconds;
            // A gap over 0.25 s, or a render time that did not advance, allows no advance at all.
            double allowed = elapsed > 0.0D && elapsed <= 0.25D
                    ? elapsed * maximumCadence * asset.clips.get("walk").duration()
                    : 0.0D;
            // The clock never runs backward here and moves at most allowed. E.g. 0.05 s at cadence
            // 2 with a 1 s clip allows 0.1 s.
            seconds = before + (float) Math.min(Math.max(0.0F, seconds - before), allowed);
        }
        previousBoundedSeconds = renderSeconds;
        boundedInitialized = true;
        float weight = base.walkWeight();
        float posture = base.postureWeight();
        if (asset.usesRigidRemodel() && asset.usesAuthoredLocomotion()) {
            // Walk and posture weight follow the ground speed.
            float fullSpeed = Math.min(0.12F,
                    asset.contactStrideBlocks(0.0F) * maximumCadence * 0.9F / 5.0F);
            weight = ApprovedAnimalAsset.Locomotion.ease(speed / fullSpeed);
            posture = weight;
        }
        return new ApprovedAnimalAsset.Locomotion(base.idleSeconds(), seconds, weight,
                base.runWeight(), base.raccoonContact(), posture);
    }

    public CapybaraAsset.Locomotion update(CapybaraAsset asset, float position, float speed,
            float idleSeconds, boolean baby) {
        CapybaraAsset.Locomotion base = asset.locomotion(position, speed, idleSeconds, baby);
        // Uses the same distance clock with the capybara walk stride and no clip duration, so
        // seconds counts stride cycles here. previousRun is not updated on this path.
        if (initialized && previousBaby == baby) {
            float distance = Math.max(0.0F, position - previousPosition) / (baby ? 12 : 4);
            float stride = effectiveStride(asset.walkStrideBlocks(),
                    (previousSpeed + speed) * 0.5F, baby);
            seconds += distance / stride;
        }
        previousPosition = position;
        previousSpeed = speed;
        previousBaby = baby;
        initialized = true;
        return new CapybaraAsset.Locomotion(idleSeconds, seconds, base.walkWeight());
    }
}
