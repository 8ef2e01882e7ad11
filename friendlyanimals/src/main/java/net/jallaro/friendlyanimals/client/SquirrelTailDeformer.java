/*
 * Blends each base tail corner toward the matching curl corner by progress a, turns the result
 * about pivot p through the source matrix, and appends every four corners as one flat-shaded quad.
 * The vertices added by one call are then raised together so that none lies below y = 0.
 */
package net.jallaro.friendlyanimals.client;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Single generic corner deformation for the stiff hierarchy tail. */
final class SquirrelTailDeformer {
  private SquirrelTailDeformer() {}

  static void append(List<ApprovedAnimalAsset.Vertex> out, ApprovedMeshOverlay.Mesh mesh, Matrix4f source, float[] p, float a) {
    a = Math.clamp(a, 0f, 1f);
    List<ApprovedMeshOverlay.Corner> base = mesh.corners(), target = mesh.curl().corners();
    // The ease arguments reach 1 at a = 0.40 and a = 0.55, and the argument for arch stays
    // negative until a = 0.40; for example, a = 0.2 gives 0.5, 0.36 and -0.33.
    float lifted = ApprovedAnimalAsset.Locomotion.ease(a / 0.40f), raise = ApprovedAnimalAsset.Locomotion.ease(a / 0.55f),
        arch = ApprovedAnimalAsset.Locomotion.ease((a - 0.40f) / 0.60f);
    float spiral = 1f - 0.50f * (float) Math.sin(Math.PI * arch);
    Matrix4f tail = new Matrix4f(source).translate(p[0], p[1], p[2]).rotateY(-(float) Math.PI / 2f * raise * spiral)
        .rotateZ((float) Math.PI / 2f * arch).translate(-p[0], -p[1], -p[2]);
    int start = out.size();
    float lowest = 0f;
    for (int cube = 0; cube < base.size(); cube += 4) {
      Vector3f[] world = new Vector3f[4];
      for (int i = 0; i < 4; i++) {
        ApprovedMeshOverlay.Corner b = base.get(cube + i), t = target.get(cube + i);
        float localX = b.x() * (1f - 0.42f * a) + (t.y() - 0.58f * b.x() - p[1]) * arch,
            localY = b.y() + (p[1] + p[2] - t.z() - b.y()) * lifted;
        // Limits the upward motion of corners that sit more than one unit above p[1]; the cosine
        // floor of 0.15 keeps the divisor away from zero as arch nears 1.
        if (localY > b.y() && b.y() > p[1] + 1f) localY = Math.min(localY, p[1] + (b.y() - p[1])
            / (float) Math.max(.15, Math.cos(Math.PI / 2 * arch)));
        float localZ = b.z() + (p[2] - t.x() - b.z()) * lifted;
        world[i] = tail.transformPosition(new Vector3f(localX, localY, localZ)).div(16f);
        lowest = Math.min(lowest, world[i].y);
      }
      Vector3f normal = new Vector3f(world[1]).sub(world[0]).cross(new Vector3f(world[2]).sub(world[0])).normalize();
      for (int i = 0; i < 4; i++) {
        Vector3f w = world[i]; var uv = base.get(cube + i);
        out.add(new ApprovedAnimalAsset.Vertex(w.x, w.y, w.z, uv.u(), uv.v(), normal.x, normal.y, normal.z));
      }
    }
    // Because lowest starts at 0, the shift can only lift vertices, and it touches only the
    // vertices this call added from start onward.
    if (lowest < 0f) for (int i = start; i < out.size(); i++) {
      var v = out.get(i); out.set(i, new ApprovedAnimalAsset.Vertex(v.x(), v.y() - lowest, v.z(), v.u(), v.v(), v.nx(), v.ny(), v.nz()));
    }
  }
}
