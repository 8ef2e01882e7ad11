/*
 * Turns the otter's sampled horizontal position and render time into a walk-clip time and walk
 * weight that follow the distance actually covered on land. Each update measures movement since
 * the previous call and derives a target weight from speed. It eases the stored weight toward that
 * target and advances a cycle count by distance over visible stride. result converts cycles to
 * clip seconds and mixes the weight toward the fallback as water weight rises. The first call, and
 * any call after non-finite input, seeds the state from the fallback locomotion.
 */
package net.jallaro.friendlyanimals.client;

/** Gives the existing otter walk cycle a speed exposure that follows the actual walking intent. */
public final class OtterGaitClock {
    public static final float LOW_SPEED_CADENCE = 3.0F;
    public static final double BLEND_SECONDS = 0.08D;
    public static final double MAX_SAMPLE_SECONDS = 0.25D;
    public static final double MAX_GROUND_SPEED = 4.0D;

    private boolean initialized;
    private double previousX;
    private double previousZ;
    private double previousSeconds;
    private double cycles;
    private float weight;

    /** Maps ground speed to a walk weight in [0, 1], saturating at LOW_SPEED_CADENCE strides per second. */
    public static float amplitude(float speedBlocksPerSecond, float strideBlocks) {
        // u is speed as a fraction of the speed that gives three strides per second. E.g. stride
        // 0.5 at 0.75 blocks/s gives u = 0.5 and weight 0.5 + 0.25 - 0.125 = 0.625. The curve
        // rises fast and flattens to exactly 1 at u = 1.
        float u = Math.clamp(speedBlocksPerSecond / (strideBlocks * LOW_SPEED_CADENCE), 0.0F, 1.0F);
        return u + u * u - u * u * u;
    }

    public ApprovedAnimalAsset.Locomotion update(ApprovedAnimalAsset asset,
            ApprovedAnimalAsset.Locomotion fallback, double x, double z, double seconds,
            boolean land, float waterWeight) {
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(seconds)
                || !Float.isFinite(waterWeight)) {
            initialized = false;
            return fallback;
        }
        if (!initialized) {
            previousX = x;
            previousZ = z;
            previousSeconds = seconds;
            weight = fallback.walkWeight();
            // Cycles are seeded from the fallback walk time, so the clip phase does not jump when
            // this clock takes over.
            cycles = fallback.walkSeconds() / asset.clips.get("walk").duration();
            initialized = true;
            return result(asset, fallback, waterWeight);
        }

        double elapsed = seconds - previousSeconds;
        if (elapsed <= 0.0D) {
            // A backward timestamp moves the baseline to the new sample without advancing
            // anything. An equal timestamp leaves all state as it was.
            if (elapsed < 0.0D) {
                previousX = x;
                previousZ = z;
                previousSeconds = seconds;
            }
            return result(asset, fallback, waterWeight);
        }

        double distance = Math.hypot(x - previousX, z - previousZ);
        previousX = x;
        previousZ = z;
        previousSeconds = seconds;
        // Discard a frame freeze or teleport rather than crediting inferred distance.
        if (elapsed > MAX_SAMPLE_SECONDS || distance > MAX_GROUND_SPEED * elapsed) {
            weight = 0.0F;
            return result(asset, fallback, waterWeight);
        }

        float stride = asset.walkStrideBlocks();
        float target = land ? amplitude((float) (distance / elapsed), stride) : 0.0F;
        float before = weight;
        // -expm1(-elapsed / 0.08) equals 1 - e^(-elapsed / 0.08), a blend factor that does not
        // depend on frame rate. After 0.08 s, about 63% of the gap to the target is closed.
        weight += (target - weight) * (float) -Math.expm1(-elapsed / BLEND_SECONDS);
        if (land && distance > 0.000000001D) {
            // The stride is scaled by the mean of the old and new weight, or by half the target if
            // that is larger, so a faint walk takes short steps. The min call caps the advance at
            // the asset's maximum cadence per second.
            float visibleStride = stride * Math.max((before + weight) * 0.5F, target * 0.5F);
            if (visibleStride > 0.0F) {
                cycles += Math.min(distance / visibleStride, elapsed * asset.maximumGroundCadence());
            }
        }
        // Tiny leftover weight snaps to zero once the target is zero, so the walk fully stops.
        if (weight < 0.000001F && target == 0.0F) {
            weight = 0.0F;
        }
        return result(asset, fallback, waterWeight);
    }

    private ApprovedAnimalAsset.Locomotion result(ApprovedAnimalAsset asset,
            ApprovedAnimalAsset.Locomotion fallback, float waterWeight) {
        float aquatic = Math.clamp(waterWeight, 0.0F, 1.0F);
        // Water weight is clamped to [0, 1]. E.g. a land weight of 0.2, a fallback of 0.6 and
        // water weight 0.5 give 0.4.
        float visibleWeight = aquatic >= 1.0F ? fallback.walkWeight()
                : weight + (fallback.walkWeight() - weight) * aquatic;
        return new ApprovedAnimalAsset.Locomotion(
                fallback.idleSeconds(),
                (float) (cycles * asset.clips.get("walk").duration()),
                visibleWeight,
                0.0F,
                false);
    }
}
