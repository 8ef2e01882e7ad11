/*
 * Computes an owl's per-bone pose for a given game tick, easing from the pose it was in to the
 * pose of a newly requested clip. update records the active asset, clip and start tick, and
 * whenever any of them changes it captures a source pose to blend from. evaluate then samples the
 * active clip and mixes it with that source over BLEND_TICKS ticks. One instance holds the state
 * for one animated owl, so source and the tracked clip must stay in step across calls.
 */
package net.jallaro.friendlyanimals.client;

import java.util.HashMap;
import java.util.Map;

import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.FlightTransform;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.Locomotion;

final class OwlPoseClock {
    /**
     * Length of the cross-fade in game ticks; 2 ticks into a new clip the raw blend fraction is
     * 0.5 before easing.
     */
    static final float BLEND_TICKS = 4.0F;
    private ApprovedAnimalAsset asset;
    private String clip;
    private long startedAt;
    private Map<String, FlightTransform> source;

    Map<String, FlightTransform> update(
            ApprovedAnimalAsset requestedAsset,
            String requestedClip,
            long requestedStart,
            String previousClip,
            long previousStart,
            double gameTick
    ) {
        String next = validClip(requestedAsset, requestedClip);
        // A null asset on the first call also lands here. That keeps clip.equals below from seeing
        // a null clip and gives source a pose for every bone of the new asset.
        if (asset != requestedAsset) {
            asset = requestedAsset;
            clip = next;
            startedAt = requestedStart;
            source = sample(asset, validClip(asset, previousClip), seconds(requestedStart, previousStart));
        } else if (!clip.equals(next) || startedAt != requestedStart) {
            // When the previous clip is the one already tracked, the current, possibly still
            // blending, pose at the new start tick becomes the source, so a clip switched mid-fade
            // continues without a jump. Otherwise the previous clip is sampled at its elapsed
            // time.
            source = clip.equals(previousClip) && startedAt == previousStart
                    ? evaluate(requestedStart)
                    : sample(asset, validClip(asset, previousClip), seconds(requestedStart, previousStart));
            // These are updated only after source is computed, because evaluate above must still
            // read the old clip and start.
            clip = next;
            startedAt = requestedStart;
        }
        return evaluate(gameTick);
    }

    private Map<String, FlightTransform> evaluate(double gameTick) {
        var target = sample(asset, clip, seconds(gameTick, startedAt));
        float blend = Locomotion.ease((float) ((gameTick - startedAt) / BLEND_TICKS));
        if (blend >= 1.0F) {
            return target;
        }
        var pose = new HashMap<String, FlightTransform>();
        // source and target were both built from asset.bones, so each lookup finds a transform.
        for (var bone : asset.bones) {
            var from = source.get(bone.name());
            var to = target.get(bone.name());
            pose.put(bone.name(), new FlightTransform(
                    mix(from.x(), to.x(), blend),
                    mix(from.y(), to.y(), blend),
                    mix(from.z(), to.z(), blend),
                    mix(from.pitch(), to.pitch(), blend),
                    mix(from.yaw(), to.yaw(), blend),
                    mix(from.roll(), to.roll(), blend)
            ));
        }
        return Map.copyOf(pose);
    }

    static float seconds(double now, long start) {
        // Ticks before start count as zero; at 20 ticks per second, now 130 and start 100 give 1.5
        // seconds.
        return (float) (Math.max(0.0, now - start) / 20.0);
    }

    private static float mix(float a, float b, float amount) {
        return a + (b - a) * amount;
    }

    private static String validClip(ApprovedAnimalAsset asset, String name) {
        // Unknown or null clip names fall back to "idle".
        return asset.clips.containsKey(name) ? name : "idle";
    }

    static Map<String, FlightTransform> sample(ApprovedAnimalAsset asset, String name, float seconds) {
        var clip = asset.clips.get(name);
        float time = clip.normalize(seconds);
        var pose = new HashMap<String, FlightTransform>();
        for (var bone : asset.bones) {
            var channels = clip.channels().get(bone.name());
            // Bones with no channels in this clip, or with a missing position or rotation channel,
            // get zeros for those values.
            float[] position = channels == null || channels.position() == null
                    ? new float[3] : channels.position().sample(time);
            float[] rotation = channels == null || channels.rotation() == null
                    ? new float[3] : channels.rotation().sample(time);
            pose.put(bone.name(), new FlightTransform(
                    position[0], position[1], position[2], rotation[0], rotation[1], rotation[2]));
        }
        return Map.copyOf(pose);
    }
}
