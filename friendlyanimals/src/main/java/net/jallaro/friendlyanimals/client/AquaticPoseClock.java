/*
 * Smooths the water-pose and back-float weights for one entity across frames, moving each toward
 * its target by the clamped frame time.
 */
package net.jallaro.friendlyanimals.client;

public final class AquaticPoseClock {
    private boolean initialized;
    private double previousSeconds;
    private float waterAmount;
    private float backAmount;

    public ApprovedAnimalAsset.WaterPose update(boolean inWater, boolean backFloating, double seconds) {
        if (!initialized) {
            initialized = true;
            previousSeconds = seconds;
        }
        // The first call gives delta 0, and gaps are capped at 0.1 s, so a stall moves the pose at
        // most one capped step.
        float delta = (float) Math.clamp(seconds - previousSeconds, 0.0, 0.1);
        previousSeconds = seconds;
        // A full swing takes 0.35 s for water and 2 s for back floating; for example, delta 0.1
        // moves water by about 0.286. Back floating only targets 1 while in water.
        waterAmount = approach(waterAmount, inWater ? 1f : 0f, delta / 0.35f);
        backAmount = approach(backAmount, inWater && backFloating ? 1f : 0f, delta / 2.0f);
        return new ApprovedAnimalAsset.WaterPose(
                ApprovedAnimalAsset.Locomotion.ease(waterAmount), backAmount, (float) seconds);
    }

    private static float approach(float value, float target, float step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }
}
