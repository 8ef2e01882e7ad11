// Stand-in for Minecraft's EntityRenderer: extracts a render state from an entity, culls by its box and submits it (draws nothing to a screen).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Block and sky light 15: the stand-in has no lighting engine, so everything is fully lit. */
    private static final int FULL_BRIGHT = 15 << 4 | 15 << 20;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Makes and fills a state for one frame as the dispatcher does; the shadow follows the filled state. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        state.shadowRadius = getShadowRadius(state);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.isInvisible = entity.isInvisible();
        state.lightCoords = FULL_BRIGHT;
        Entity camera = Minecraft.getInstance().getCameraEntity();
        state.nameTag = shouldShowName(entity, camera.distanceToSqr(entity)) ? entity.getDisplayName() : null;
    }

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }

    /** A name shows when the entity asks for it, or when it has a custom name and is under the crosshair. */
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.shouldShowName()
                || entity.hasCustomName() && entity == Minecraft.getInstance().crosshairPickEntity;
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBox();
    }

    /** Whether the entity's culling box (at its current position) lies in the camera's view volume. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        frustum.prepare(camX, camY, camZ);
        return frustum.isVisible(getBoundingBoxForCulling(entity, 1.0F));
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, state.nameTag, state.lightCoords);
        }
    }
}
