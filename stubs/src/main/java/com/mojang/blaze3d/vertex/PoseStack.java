// Stand-in for Mojang's PoseStack: a stack of model matrices (with their normal matrices) on org.joml.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    /** One entry: the position matrix and the matrix that turns normals. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        stack.addLast(stack.getLast().copy());
    }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("PoseStack underflow: popPose without pushPose");
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    public void translate(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void rotate(Quaternionfc rotation) {
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void scale(float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        // Normals scale by the inverse; a uniform scale leaves their direction unchanged.
        if (x != y || y != z) top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }
}
