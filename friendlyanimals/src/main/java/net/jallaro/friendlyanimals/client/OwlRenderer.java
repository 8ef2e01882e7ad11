/*
 * Draws an owl entity as a mesh posed from animation data. Each frame, the entity's current and
 * previous pose fields pass through a per-entity OwlPoseClock, and its blended bone transforms
 * become vertices. The texture is chosen from the same pose name and elapsed seconds. Further
 * overrides pad the culling test and gate the name display.
 */
package net.jallaro.friendlyanimals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class OwlRenderer extends EntityRenderer<FriendlyAnimal> {
    /**
     * There are two assets, and asset() picks between them from the result of m_6162_.
     */
    private final Map<String, OwlAnimationAsset> models =
            Map.of("adult", new OwlAnimationAsset("adult"), "baby", new OwlAnimationAsset("baby"));
    /**
     * Weak keys let a clock be dropped once its entity is no longer referenced elsewhere, so blend
     * state is kept per owl without holding entities alive.
     */
    private final Map<FriendlyAnimal, OwlPoseClock> clocks = new WeakHashMap<>();

    public OwlRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.36F;
    }

    private OwlAnimationAsset asset(FriendlyAnimal entity) {
        return models.get(entity.m_6162_() ? "baby" : "adult");
    }

    @Override
    protected boolean m_6512_(FriendlyAnimal entity) {
        // The name shows only when both checks pass; the third argument is whether this entity is
        // the one held in f_114476_.f_114359_.
        return ForgeRenderCompatibility.nameRequested(
                entity.m_6052_(), entity.m_8077_(), entity == f_114476_.f_114359_)
                && AnimalNameVisibility.allows(entity, f_114476_.m_114471_(entity));
    }

    @Override
    public boolean m_5523_(FriendlyAnimal entity, Frustum frustum, double x, double y, double z) {
        // When super rejects the entity, a second test gives it another chance using padding 0.35
        // or 0.6 with 0.15 passed to m_82377_, and the smaller padding goes with m_6162_ entities.
        if (super.m_5523_(entity, frustum, x, y, z)) return true;
        double padding = entity.m_6162_() ? 0.35 : 0.6;
        return entity.m_6000_(x, y, z)
                && frustum.m_113029_(entity.m_6921_().m_82377_(padding, 0.15, padding));
    }

    @Override
    public ResourceLocation m_5478_(FriendlyAnimal entity) {
        // Elapsed seconds here use the whole tick count, while m_7392_ adds partialTick.
        return asset(entity).texture(entity.owlPose(),
                OwlPoseClock.seconds(entity.m_9236_().m_46467_(), entity.owlPoseStartedAt()));
    }

    @Override
    public void m_7392_(FriendlyAnimal entity, float yaw, float partialTick,
                        PoseStack stack, MultiBufferSource buffers, int packedLight) {
        // Adding partialTick lets blending and clip sampling advance smoothly between ticks each
        // frame.
        double gameTick = (double) entity.m_9236_().m_46467_() + partialTick;
        var asset = asset(entity);
        var pose = clocks.computeIfAbsent(entity, ignored -> new OwlPoseClock()).update(
                asset.geometry, entity.owlPose(), entity.owlPoseStartedAt(),
                entity.owlPreviousPose(), entity.owlPreviousPoseStartedAt(), gameTick);
        var vertices = asset.geometry.verticesForPose(pose);
        var texture = asset.texture(entity.owlPose(),
                OwlPoseClock.seconds(gameTick, entity.owlPoseStartedAt()));
        // This is set every frame from the m_6162_ result, with 0.29 or 0.36 passed to
        // dispatcherShadowRadius.
        f_114477_ = ForgeRenderCompatibility.dispatcherShadowRadius(
                entity.m_6162_() ? 0.29F : 0.36F, entity.m_6162_());
        super.m_7392_(entity, yaw, partialTick, stack, buffers, packedLight);
        // This returns after super, so super still runs when m_20145_ is true but the mesh is not
        // drawn.
        if (entity.m_20145_()) return;
        // The pose is pushed here and popped at the end, so the rotation applies only to this
        // mesh.
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_(
                180.0F - Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_)));
        var last = stack.m_85850_();
        var consumer = buffers.m_6299_(RenderType.m_110452_(texture));
        // Each vertex is written white at full alpha with its UV, OverlayTexture.f_118083_,
        // packedLight, and its normal passed with last.m_252943_.
        for (var vertex : vertices) {
            consumer.m_252986_(last.m_252922_(), vertex.x(), vertex.y(), vertex.z())
                    .m_6122_(255, 255, 255, 255).m_7421_(vertex.u(), vertex.v())
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                    .m_252939_(last.m_252943_(), vertex.nx(), vertex.ny(), vertex.nz())
                    .m_5752_();
        }
        stack.m_85849_();
    }
}
