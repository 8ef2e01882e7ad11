/*
 * Shifts the vertices of a brown bear's front_ bones along x by OFFSET, toward the side their bone
 * pivot lies on, and leaves every other vertex untouched. The per-vertex shifts are built once per
 * asset and cached in a synchronized weak map.
 */
package net.jallaro.friendlyanimals.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BearSurfaceSeparation {
    public static final float OFFSET = 0.00025F;
    private static final Map<ApprovedAnimalAsset, float[]> OFFSETS = Collections.synchronizedMap(new WeakHashMap<>());

    private static float[] offsets(ApprovedAnimalAsset asset, String age) {
        ApprovedMeshOverlay overlay = ApprovedMeshOverlay.load("brown_bear", age);
        ArrayList<Float> values = new ArrayList<>();
        for (ApprovedAnimalAsset.Bone bone : asset.bones) {
            for (ApprovedAnimalAsset.Cube cube : bone.cubes()) {
                ApprovedMeshOverlay.Mesh mesh = overlay.mesh(cube.name(), bone.name(), cube.origin(), cube.rotation());
                // An overlay mesh contributes its corner count and a plain cube four corners per
                // face; this must match how the vertex list is laid out.
                int count = mesh == null ? cube.faces().size() * 4 : mesh.corners().size();
                // A pivot at x = -3 gives -0.00025, and one at x = 3 gives +0.00025.
                float shift = bone.name().startsWith("front_") ? Math.copySign(OFFSET, bone.pivot()[0]) : 0.0F;
                for (int i = 0; i < count; i++) values.add(shift);
            }
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    public static List<ApprovedAnimalAsset.Vertex> apply(String species, String age, ApprovedAnimalAsset asset,
                                                         List<ApprovedAnimalAsset.Vertex> vertices) {
        if (!species.equals("brown_bear")) return vertices;
        float[] shifts = OFFSETS.computeIfAbsent(asset, key -> offsets(key, age));
        // Shifts pair with vertices by index, so the lengths must agree.
        if (shifts.length != vertices.size()) throw new IllegalStateException("Bear render topology changed");
        ArrayList<ApprovedAnimalAsset.Vertex> result = new ArrayList<>(vertices.size());
        for (int i = 0; i < vertices.size(); i++) {
            ApprovedAnimalAsset.Vertex v = vertices.get(i);
            result.add(shifts[i] == 0.0F ? v : new ApprovedAnimalAsset.Vertex(
                    v.x() + shifts[i], v.y(), v.z(), v.u(), v.v(), v.nx(), v.ny(), v.nz()));
        }
        return result;
    }
}
