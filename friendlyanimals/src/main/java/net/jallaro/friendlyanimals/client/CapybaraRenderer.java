/*
 * Renders capybaras from three per-variant mesh assets. extractRenderState picks the variant, runs
 * a per-entity gait clock and then a pose clock fed by its locomotion result, and stores the
 * finished vertex list. submit then only rotates by body yaw and draws those vertices with the
 * variant's texture. The clocks live in WeakHashMaps keyed by entity, so their state carries over
 * between frames and an entry goes away once its entity is garbage-collected.
 */
package net.jallaro.friendlyanimals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.jallaro.friendlyanimals.entity.Capybara;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class CapybaraRenderer extends EntityRenderer<Capybara, CapybaraRenderState> {

    /**
     * All three assets load when the renderer is built. The variant strings here must match both
     * the state's variant values and the texture file names.
     */
    private final Map<String, CapybaraAsset> models = Map.of(
            "female", CapybaraAsset.loadRuntime("female"),
            "male", CapybaraAsset.loadRuntime("male"),
            "baby", CapybaraAsset.loadRuntime("baby"));

    public CapybaraRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.55F;
    }

    private final Map<Capybara, RaccoonGaitClock> gaitClocks = new WeakHashMap<>();
    private final Map<Capybara, CapybaraAsset.PoseClock> poseClocks = new WeakHashMap<>();

    @Override
    protected float getShadowRadius(CapybaraRenderState state) {
        // A baby's shadow is about half an adult's.
        return state.variant.equals("baby") ? 0.28F : 0.55F;
    }

    @Override
    protected boolean shouldShowName(Capybara entity, double distanceToCameraSq) {
        // The name shows only when both the base check and the team visibility rules allow it.
        return super.shouldShowName(entity, distanceToCameraSq)
                && AnimalNameVisibility.allows(entity, distanceToCameraSq);
    }

    @Override
    public CapybaraRenderState createRenderState() {
        return new CapybaraRenderState();
    }

    @Override
    public void extractRenderState(Capybara entity, CapybaraRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Babies always use the baby model; otherwise appearance 1 is male and any other value is
        // female.
        state.variant = entity.isBaby() ? "baby" : entity.getAppearance() == 1 ? "male" : "female";
        state.bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Seconds since the current phase began: game time 140, phase start 100 and partialTick
        // 0.5 give 40.5 / 20 = 2.025 s. The value is clamped at 0 if the start lies ahead.
        float seconds = Math.max(0f,
                (entity.level().getGameTime() - entity.getPhaseStartTick() + partialTick) / 20.0f);
        // The idle time loops every 80 ticks (4 s); tickCount 85 with partialTick 0 gives 5 / 20 =
        // 0.25 s.
        float idleSeconds = (Math.floorMod(entity.tickCount, 80) + partialTick) / 20.0f;
        CapybaraAsset asset = this.models.get(state.variant);
        CapybaraAsset.Locomotion locomotion = this.gaitClocks.computeIfAbsent(entity, e -> new RaccoonGaitClock()).update(
                asset,
                entity.walkAnimation.position(partialTick), entity.walkAnimation.speed(partialTick), idleSeconds, entity.isBaby());
        CapybaraAsset.Pose pose = this.poseClocks.computeIfAbsent(entity, e -> new CapybaraAsset.PoseClock()).update(
                asset,
                entity.getPhase().animationName(), seconds, entity.getPreviousPhase().animationName(),
                entity.getPreviousElapsedSeconds(), entity.getPhaseStartTick(), locomotion);
        // Vertices are fully posed here, so submit does no entity or animation work.
        state.vertices = asset.vertices(pose);
    }

    @Override
    public void submit(CapybaraRenderState state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, stack, collector, camera);
        // Invisible capybaras skip the mesh draw but still go through the base submit.
        if (state.isInvisible) return;

        stack.pushPose();
        // Rotating by 180 minus the body yaw turns the model to face the entity's body direction.
        stack.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyYaw));
        Identifier texture = Identifier.fromNamespaceAndPath(
                "friendlyanimals", "textures/entity/capybara_shaded/" + state.variant + ".png");
        List<CapybaraAsset.Vertex> vertices = state.vertices;
        int light = state.lightCoords;
        // Each vertex is written untinted, with no overlay and the entity's packed light. Normals
        // go through the pose, so they follow the yaw rotation.
        collector.submitCustomGeometry(stack, RenderTypes.entityCutout(texture), (pose, consumer) -> {
            for (CapybaraAsset.Vertex v : vertices) {
                consumer.addVertex(pose, v.x(), v.y(), v.z())
                        .setColor(255, 255, 255, 255)
                        .setUv(v.u(), v.v())
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, v.nx(), v.ny(), v.nz());
            }
        });
        stack.popPose();
    }
}
