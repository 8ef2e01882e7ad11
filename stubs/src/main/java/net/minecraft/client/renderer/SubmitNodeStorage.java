// Stand-in for Minecraft's SubmitNodeStorage: keeps everything submitted (vertices, texture, light, items, name tags) so it can be read instead of drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One vertex as the consumer received it, position and normal already posed. Color is ARGB. */
    public record SubmittedVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
    }

    public record CustomGeometrySubmit(RenderType renderType, List<SubmittedVertex> vertices) {
    }

    public record ItemSubmit(ItemStack stack, ItemDisplayContext displayContext, Matrix4f pose, int light, int overlay,
            int outlineColor) {
    }

    public record NameTagSubmit(Component name, Matrix4f pose, int light) {
    }

    private final List<CustomGeometrySubmit> customGeometry = new ArrayList<>();
    private final List<ItemSubmit> items = new ArrayList<>();
    private final List<NameTagSubmit> nameTags = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        Recorder recorder = new Recorder();
        // The renderer runs at once into a recorder; Minecraft instead stores it with a copy of
        // the pose and calls it later, when the batch is drawn.
        renderer.render(poseStack.last(), recorder);
        customGeometry.add(new CustomGeometrySubmit(renderType, List.copyOf(recorder.finish())));
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext displayContext, int light,
            int overlay, int outlineColor) {
        items.add(new ItemSubmit(stack, displayContext, new Matrix4f(poseStack.last().pose()), light, overlay,
                outlineColor));
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Component name, int light) {
        nameTags.add(new NameTagSubmit(name, new Matrix4f(poseStack.last().pose()), light));
    }

    public List<CustomGeometrySubmit> customGeometry() {
        return List.copyOf(customGeometry);
    }

    public List<ItemSubmit> items() {
        return List.copyOf(items);
    }

    public List<NameTagSubmit> nameTags() {
        return List.copyOf(nameTags);
    }

    /** Empties the storage for the next frame. */
    public void clear() {
        customGeometry.clear();
        items.clear();
        nameTags.clear();
    }

    /** Collects vertices: addVertex starts a vertex, the setters fill the current one. */
    private static final class Recorder implements VertexConsumer {
        private final List<SubmittedVertex> done = new ArrayList<>();
        private boolean open;
        private float x, y, z, u, v, nx, ny, nz;
        private int color = 0xFFFFFFFF, overlay, light;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            close();
            this.x = x;
            this.y = y;
            this.z = z;
            // A vertex left without colour, uv, overlay, light or normal is kept with white and
            // zeros; Minecraft's BufferBuilder throws when a vertex misses an element its format
            // needs.
            color = 0xFFFFFFFF;
            u = v = nx = ny = nz = 0.0F;
            overlay = light = 0;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int packedOverlay) {
            overlay = packedOverlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            light = packedLight;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        private void close() {
            if (open) done.add(new SubmittedVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz));
            open = false;
        }

        List<SubmittedVertex> finish() {
            close();
            return done;
        }
    }
}
