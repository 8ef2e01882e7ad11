/*
 * Keeps leg geometry on the ground plane after animation offsets by rebuilding each leg's joint
 * hierarchy and finding the lowest point of its shapes. A rig is built from an approved asset,
 * optionally with mesh overlay vertices, or from a capybara asset. The constructor precomputes,
 * for each known leg name present, the leg joint and all of its descendants. weight derives how
 * seated the animal is from clip phase names. groundLeg pulls a leg toward y = 0 by that weight,
 * and preventLegPenetration only lifts legs that dip below zero; both change only the Y
 * translation of the leg matrix.
 */
package net.jallaro.friendlyanimals.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Restores contact after pose offsets by reusing the authored model's parented joint chain. */
public final class PoseGrounding {
    @FunctionalInterface
    public interface Sampler {
        /**
         * Returns a three-element animated offset for a joint. It is added to the rest pivot when
         * rotation is false and to the rest rotation in degrees when true.
         */
        float[] sample(String jointName, boolean rotation);
    }

    /**
     * A box with its own rotation about origin. When surface is non-null, its points are sampled
     * instead of the eight box corners.
     */
    private record Shape(float[] from, float[] to, float[] origin, float[] rotation, List<float[]> surface) {}
    /**
     * parent names another joint, or is null at the root.
     */
    private record Joint(String name, String parent, float[] pivot, float[] rotation, List<Shape> shapes) {}

    private final Map<String, Joint> joints;
    private final Map<String, List<Joint>> chains;
    private final Map<String, Float> durations;

    public static PoseGrounding forApproved(ApprovedAnimalAsset asset) {
        return forApproved(asset, null);
    }

    static PoseGrounding forApproved(ApprovedAnimalAsset asset, ApprovedMeshOverlay overlay) {
        List<Joint> joints = new ArrayList<>();
        for (ApprovedAnimalAsset.Bone bone : asset.bones) {
            List<Shape> shapes = new ArrayList<>();
            for (ApprovedAnimalAsset.Cube cube : bone.cubes()) {
                List<float[]> surface = null;
                ApprovedMeshOverlay.Mesh mesh = overlay == null ? null
                        : overlay.mesh(cube.name(), bone.name(), cube.origin(), cube.rotation());
                if (mesh != null) {
                    // Deduplicate mesh corners into a set of surface points.
                    Map<String, float[]> unique = new LinkedHashMap<>();
                    for (ApprovedMeshOverlay.Corner corner : mesh.corners()) {
                        float[] point = {corner.x(), corner.y(), corner.z()};
                        // The coordinate text is the key, so a corner shared by several faces is
                        // measured once, and the linked map keeps first-seen order.
                        unique.putIfAbsent(Arrays.toString(point), point);
                    }
                    surface = List.copyOf(unique.values());
                }
                shapes.add(new Shape(cube.from(), cube.to(), cube.origin(), cube.rotation(), surface));
            }
            joints.add(new Joint(bone.name(), bone.parent(), bone.pivot(), bone.rotation(), List.copyOf(shapes)));
        }
        Map<String, Float> durations = new HashMap<>();
        // Clip durations let sitAmount turn phase time into progress.
        asset.clips.forEach((name, clip) -> durations.put(name, clip.duration()));
        return new PoseGrounding(joints, durations);
    }

    public static PoseGrounding forCapybara(CapybaraAsset asset) {
        List<Joint> joints = new ArrayList<>();
        for (CapybaraAsset.Bone bone : asset.bones) {
            List<Shape> shapes = new ArrayList<>();
            for (CapybaraAsset.Cube cube : bone.cubes()) {
                shapes.add(new Shape(cube.from(), cube.to(), cube.origin(), cube.rotation(), null));
            }
            joints.add(new Joint(bone.name(), bone.parent(), bone.pivot(), bone.rotation(), List.copyOf(shapes)));
        }
        Map<String, Float> durations = new HashMap<>();
        asset.clips.forEach((name, clip) -> durations.put(name, clip.duration()));
        return new PoseGrounding(joints, durations);
    }

    private PoseGrounding(List<Joint> rig, Map<String, Float> durations) {
        Map<String, Joint> byName = new HashMap<>();
        // If two bones share a name, the later one wins.
        rig.forEach(joint -> byName.put(joint.name(), joint));
        this.joints = Map.copyOf(byName);
        Map<String, List<Joint>> legs = new HashMap<>();
        // Only these names become leg roots. A name absent from the rig gets no chain, and
        // grounding that leg does nothing.
        for (String name : List.of("front_left", "front_right", "hind_left", "hind_right",
                "back_left", "back_right", "leg_left", "leg_right")) {
            if (!joints.containsKey(name)) {
                continue;
            }
            List<Joint> chain = new ArrayList<>();
            for (Joint candidate : rig) {
                // Walks up the parents of each candidate and adds it when the leg is the candidate
                // itself or one of its ancestors. The chain keeps rig order, and groundLegInternal
                // reads each parent's transform from the map, so parents must come before their
                // children in the asset.
                for (Joint ancestor = candidate; ancestor != null; ancestor = joints.get(ancestor.parent())) {
                    if (ancestor.name().equals(name)) {
                        chain.add(candidate);
                        break;
                    }
                    if (ancestor.parent() == null) {
                        break;
                    }
                }
            }
            legs.put(name, List.copyOf(chain));
        }
        this.chains = Map.copyOf(legs);
        this.durations = Map.copyOf(durations);
    }

    /** Blends the sit amount of the previous phase (0) into that of the current phase (1). */
    public float weight(String phase, float time, String previous, float previousTime, float blend) {
        float t = Math.clamp(blend, 0.0F, 1.0F);
        // E.g. blend 0.25 from sitting (1) into sit_to_stand at half its duration (ease gives 0.5,
        // so 0.5): 1 × 0.75 + 0.5 × 0.25 = 0.875.
        return sitAmount(previous, previousTime) * (1.0F - t) + sitAmount(phase, time) * t;
    }

    private float sitAmount(String phase, float time) {
        // A phase without a clip uses duration 1 so the division is defined; such a phase also
        // falls through to 0 unless it is sitting.
        float duration = durations.getOrDefault(phase, 1.0F);
        float progress = ease(time / duration);
        return switch (phase) {
            case "sitting" -> 1.0F;
            case "sit_down", "lie_to_sit" -> progress;
            case "sit_to_stand", "sit_to_lie" -> 1.0F - progress;
            default -> 0.0F;
        };
    }

    private static float ease(float amount) {
        double t = Math.clamp((double) amount, 0.0D, 1.0D);
        // Smootherstep 6t^5 - 15t^4 + 10t^3 gives 0 and 1 at the ends with zero slope there, and
        // 0.5 at t = 0.5.
        return (float) (t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D));
    }

    public void groundLeg(String name, Matrix4f matrix, float weight, Sampler sampler) {
        // The negated test also rejects a NaN weight.
        if (!(weight > 0.0F)) {
            return;
        }
        groundLegInternal(name, matrix, weight, sampler);
    }

    /** Lifts the leg only when part of its chain is below the ground. */
    public void preventLegPenetration(String name, Matrix4f matrix, Sampler sampler) {
        // With weight 0, a leg above ground gets no correction, while one below ground is lifted
        // by its full depth.
        groundLegInternal(name, matrix, 0.0F, sampler);
    }

    private void groundLegInternal(String name, Matrix4f matrix, float weight, Sampler sampler) {

        List<Joint> chain = chains.get(name);
        if (chain == null) {
            return;
        }
        // Holds each joint's accumulated transform so every descendant starts from its parent's
        // transform.
        Map<String, Matrix4f> transforms = new HashMap<>();
        transforms.put(name, matrix);
        float lowest = Float.POSITIVE_INFINITY;
        for (Joint joint : chain) {
            Matrix4f transform;
            if (joint.name().equals(name)) {
                // The renderer has already applied this leg's full pose transform.
                transform = matrix;
            } else {
                Joint parent = joints.get(joint.parent());
                // Without a sampler, joints keep their rest offsets and rest rotations.
                float[] position = sampler == null ? new float[3] : sampler.sample(joint.name(), false);
                float[] rotation = sampler == null ? new float[3] : sampler.sample(joint.name(), true);
                // The child transform is the parent's transform, moved by the pivot difference
                // plus the sampled offset, then rotated by the rest rotation plus the sampled
                // rotation.
                transform = new Matrix4f(transforms.get(joint.parent()))
                        .translate(joint.pivot()[0] - parent.pivot()[0] + position[0],
                                joint.pivot()[1] - parent.pivot()[1] + position[1],
                                joint.pivot()[2] - parent.pivot()[2] + position[2]);
                rotate(transform, new float[] {
                        joint.rotation()[0] + rotation[0],
                        joint.rotation()[1] + rotation[1],
                        joint.rotation()[2] + rotation[2]
                });
                transforms.put(joint.name(), transform);
            }

            for (Shape shape : joint.shapes()) {
                // Rotates the shape about its own origin by moving to the origin relative to the
                // pivot, rotating, then moving back by the origin, so from, to and surface points
                // stay in model coordinates.
                Matrix4f local = new Matrix4f(transform)
                        .translate(shape.origin()[0] - joint.pivot()[0],
                                shape.origin()[1] - joint.pivot()[1],
                                shape.origin()[2] - joint.pivot()[2]);
                rotate(local, shape.rotation());
                local.translate(-shape.origin()[0], -shape.origin()[1], -shape.origin()[2]);
                if (shape.surface() != null) {
                    // Use mesh vertices instead of cube corners when available.
                    for (float[] point : shape.surface()) {
                        float y = local.transformPosition(new Vector3f(point)).y;
                        lowest = Math.min(lowest, y);
                    }
                } else {
                    // Bits 0, 1 and 2 of corner choose from or to on x, y and z. E.g. corner 5
                    // (binary 101) is (to.x, from.y, to.z).
                    for (int corner = 0; corner < 8; corner++) {
                        Vector3f v = local.transformPosition(new Vector3f(
                                (corner & 1) == 0 ? shape.from()[0] : shape.to()[0],
                                (corner & 2) == 0 ? shape.from()[1] : shape.to()[1],
                                (corner & 4) == 0 ? shape.from()[2] : shape.to()[2]));
                        lowest = Math.min(lowest, v.y);
                    }
                }
            }
        }

        // A chain with no shapes leaves lowest infinite, and nothing is moved.
        if (!Float.isFinite(lowest)) {
            return;
        }
        // Below ground, the leg is raised by the full depth whatever the weight; above ground, it
        // is lowered by the gap times the weight. E.g. lowest 0.4 with weight 0.5 gives -0.2, and
        // lowest -0.3 gives +0.3.
        float correction = lowest < 0.0F ? -lowest : -lowest * Math.clamp(weight, 0.0F, 1.0F);
        // In JOML, m31 is the Y translation, so the whole leg shifts vertically in the matrix's
        // output space.
        matrix.m31(matrix.m31() + correction);
    }

    /** Multiplies the matrix by Rz * Ry * Rx, with angles given in degrees. */
    private static void rotate(Matrix4f matrix, float[] degrees) {
        double x = Math.toRadians(degrees[0]);
        double y = Math.toRadians(degrees[1]);
        double z = Math.toRadians(degrees[2]);
        double sx = Math.sin(x);
        double cx = Math.cos(x);
        double sy = Math.sin(y);
        double cy = Math.cos(y);
        double sz = Math.sin(z);
        double cz = Math.cos(z);

        // JOML's 16-value constructor takes columns, so each group of four values is one column of
        // the combined rotation.
        matrix.mul(new Matrix4f(
                (float) (cz * cy), (float) (sz * cy), (float) -sy, 0.0F,
                (float) (cz * sy * sx - sz * cx), (float) (sz * sy * sx + cz * cx), (float) (cy * sx), 0.0F,
                (float) (cz * sy * cx + sz * sx), (float) (sz * sy * cx - cz * sx), (float) (cy * cx), 0.0F,
                0.0F, 0.0F, 0.0F, 1.0F));
    }
}
