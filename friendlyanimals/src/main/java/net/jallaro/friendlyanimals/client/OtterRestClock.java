/*
 * Holds the decoded rise and exit rest captures for one otter. Each capture string is decoded only
 * when it differs from the last one seen, and it is stored together with the live locomotion of
 * that moment. The returned pose reuses that stored locomotion, and uses the live value until a
 * change has been seen.
 */
package net.jallaro.friendlyanimals.client;

import net.jallaro.friendlyanimals.entity.OtterRestCapture;

/** Caches decoded otter rest captures and the locomotion seen when each capture changed. */
public final class OtterRestClock {
    private String riseKey = "";
    private String exitKey = "";
    private ApprovedAnimalAsset.PoseCapture rise;
    private ApprovedAnimalAsset.PoseCapture exit;
    private ApprovedAnimalAsset.Locomotion riseLocomotion;
    private ApprovedAnimalAsset.Locomotion exitLocomotion;

    public ApprovedAnimalAsset.OtterRestPose update(String riseData, String exitData,
            float recoverySeconds, ApprovedAnimalAsset.Locomotion live) {
        if (!riseKey.equals(riseData)) {
            riseKey = riseData;
            rise = decode(riseData);
            riseLocomotion = live;
        }
        if (!exitKey.equals(exitData)) {
            exitKey = exitData;
            exit = decode(exitData);
            exitLocomotion = live;
        }
        return new ApprovedAnimalAsset.OtterRestPose(rise, exit,
                riseLocomotion == null ? live : riseLocomotion,
                exitLocomotion == null ? live : exitLocomotion, recoverySeconds);
    }

    /**
     * Returns null when OtterRestCapture cannot decode the data; the pose then carries a null
     * capture until the string changes again.
     */
    private static ApprovedAnimalAsset.PoseCapture decode(String data) {
        return OtterRestCapture.decode(data)
                .map(source -> new ApprovedAnimalAsset.PoseCapture(
                        source.phase().animationName(), source.seconds(),
                        source.previous().animationName(), source.previousSeconds(), source.blend()))
                .orElse(null);
    }
}
