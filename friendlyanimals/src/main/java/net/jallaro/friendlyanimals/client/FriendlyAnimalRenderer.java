/*
 * Draws one animal species as a mesh rebuilt every frame. extractRenderState picks the model
 * variant, derives phase and idle timings, and runs per-entity clocks held in weak maps to get
 * locomotion, water, flight and duck-activity poses. It passes all of these to the asset's frame()
 * and copies the resulting vertices and item anchor into the render state. submit then turns the
 * pose by body yaw, chooses a texture path, and emits the vertices as cutout custom geometry, plus
 * the raccoon's offering item at the anchor. The culling box is widened per species so poses that
 * reach past the hitbox are not culled early.
 */
package net.jallaro.friendlyanimals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.DuckActivity;
import net.jallaro.friendlyanimals.entity.DuckActivityState;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.RefitVisualBounds;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

/**
 * Each instance serves the single species it was built with, so every species branch below is
 * fixed for the renderer's lifetime.
 */
public final class FriendlyAnimalRenderer extends EntityRenderer<FriendlyAnimal, FriendlyAnimalRenderState> {
    private final Map<String, ApprovedAnimalAsset> models;
    private final AnimalSpecies species;
    private final ItemModelResolver itemModelResolver;
    /**
     * Each entity gets its own clock that carries smoothing state from frame to frame. WeakHashMap
     * drops an entry once the entity is no longer strongly referenced elsewhere, so these maps
     * need no manual cleanup.
     */
    private final Map<FriendlyAnimal, RaccoonGaitClock> gaitClocks = new WeakHashMap<>();
    private final Map<FriendlyAnimal, OtterGaitClock> otterGaits = new WeakHashMap<>();
    private final Map<FriendlyAnimal, OtterRestClock> otterRests = new WeakHashMap<>();
    private final Map<FriendlyAnimal, SquirrelPostureClock> squirrelPostures = new WeakHashMap<>();
    private final Map<FriendlyAnimal, AquaticPoseClock> aquaticPostures = new WeakHashMap<>();
    private final Map<FriendlyAnimal, DuckActivityClock> duckActivities = new WeakHashMap<>();
    private final Map<FriendlyAnimal, DuckFlightClock> duckFlights = new WeakHashMap<>();

    public FriendlyAnimalRenderer(EntityRendererProvider.Context context, AnimalSpecies species) {
        super(context);
        this.species = species;
        this.itemModelResolver = context.getItemModelResolver();
        // The radius depends on the species, and any species not listed gets 0.38. For example, a
        // brown bear gets 0.85.
        this.shadowRadius = species == AnimalSpecies.SQUIRREL ? 0.20F : species == AnimalSpecies.BROWN_BEAR ? 0.85F
                : species == AnimalSpecies.GUNDI ? 0.24F : species == AnimalSpecies.DEER ? 0.48F
                : species == AnimalSpecies.OTTER ? 0.30F : species == AnimalSpecies.DUCK ? 0.25F
                : species == AnimalSpecies.SKUNK ? 0.28F : 0.38F;
        // These keys must match the variant strings chosen in extractRenderState, or models.get
        // returns null there. Every asset for the species is loaded when the renderer is
        // constructed.
        models = species.hasSexVariants()
                ? Map.of("female", ApprovedAnimalAsset.loadRuntime(species.id(), "female"),
                "male", ApprovedAnimalAsset.loadRuntime(species.id(), "male"),
                "baby", ApprovedAnimalAsset.loadRuntime(species.id(), "baby"))
                : Map.of("adult", ApprovedAnimalAsset.loadRuntime(species.id(), "adult"),
                "baby", ApprovedAnimalAsset.loadRuntime(species.id(), "baby"));
    }

    @Override
    protected float getShadowRadius(FriendlyAnimalRenderState state) {
        // A baby's shadow is scaled down from the adult radius: a bear cub gets 0.85 × 0.50 =
        // 0.425, and a baby squirrel gets 0.20 × 0.55 = 0.11.
        return state.variant.equals("baby") ? shadowRadius * (species == AnimalSpecies.BROWN_BEAR ? 0.50F : 0.55F)
                : shadowRadius;
    }

    @Override
    protected boolean shouldShowName(FriendlyAnimal entity, double distanceToCameraSq) {
        // The name shows only when both the default check and AnimalNameVisibility allow it.
        return super.shouldShowName(entity, distanceToCameraSq)
                && AnimalNameVisibility.allows(entity, distanceToCameraSq);
    }

    @Override
    protected AABB getBoundingBoxForCulling(FriendlyAnimal entity, float partialTick) {
        AABB box = super.getBoundingBoxForCulling(entity, partialTick);
        // When a refit envelope exists for this species, age and appearance, its padding replaces
        // every species-specific inflation below.
        RefitVisualBounds.Envelope refit = RefitVisualBounds.forVariant(
                species.id(), entity.isBaby(), entity.getAppearance());
        if (refit != null) {
            return box.inflate(refit.horizontalPadding(), refit.verticalPadding(), refit.horizontalPadding());
        }
        if (species == AnimalSpecies.OTTER) {
            return box.inflate(0.50D, 0.32D, 0.50D);
        }
        if (species == AnimalSpecies.PENGUIN) {
            return box.inflate(0.95D, 0.20D, 0.95D);
        }
        if (species == AnimalSpecies.SKUNK) {
            return box.inflate(0.40D, 0.55D, 0.40D);
        }
        // Only brown bears are padded here, by 0.65 for adults and 0.32 for cubs. Other non-duck
        // species keep the plain box.
        if (species != AnimalSpecies.DUCK) {
            return species == AnimalSpecies.BROWN_BEAR
                    ? box.inflate(entity.isBaby() ? 0.32D : 0.65D, 0.08D,
                    entity.isBaby() ? 0.32D : 0.65D)
                    : box;
        }
        // The flight clock can be null before the first extraction. An adult duck that is flying,
        // or whose flight pose is still visible while landing, gets the widest box. Otherwise the
        // box is widened by the activity margin.
        DuckFlightClock flight = duckFlights.get(entity);
        if (!entity.isBaby() && (entity.getDuckFlightState().present()
                || flight != null && flight.visible())) {
            return box.inflate(0.75D, 0.55D, 0.75D);
        }
        double margin = DuckActivity.horizontalMargin(entity.isBaby());
        return box.inflate(margin, 0.10D, margin);
    }

    /**
     * Otters, ducks and penguins have their gait recomputed from the interpolated horizontal
     * position in extractRenderState, rather than taken only from the walk animation.
     */
    static boolean usesActualDistanceGait(AnimalSpecies candidate) {
        return candidate == AnimalSpecies.OTTER || candidate == AnimalSpecies.DUCK
                || candidate == AnimalSpecies.PENGUIN;
    }

    @Override
    public FriendlyAnimalRenderState createRenderState() {
        return new FriendlyAnimalRenderState();
    }

    @Override
    public void extractRenderState(FriendlyAnimal entity, FriendlyAnimalRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Appearance 1 selects "male" and any other value selects "female". Babies always use
        // "baby", whatever their sex.
        state.variant = entity.isBaby() ? "baby"
                : species.hasSexVariants() ? (entity.getAppearance() == 1 ? "male" : "female")
                : "adult";
        state.bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Converts ticks since the phase began into seconds, clamped at zero. For example, game
        // time 1000, phase start 960 and partialTick 0.5 give 40.5 / 20 = 2.025 s.
        float seconds = Math.max(0F, (entity.level().getGameTime() - entity.getPhaseStartTick()
                + partialTick) / 20F);
        // This is a 4-second loop: tickCount modulo 80 plus partialTick, divided by 20. For
        // example, tickCount 85 with partialTick 0.5 gives 5.5 / 20 = 0.275 s.
        float idleSeconds = (Math.floorMod(entity.tickCount, 80) + partialTick) / 20F;
        ApprovedAnimalAsset asset = models.get(state.variant);
        // Only semi-aquatic species get a water pose, and being in lava counts as not in water.
        // The clock uses tick-based seconds so it keeps advancing across phase changes.
        ApprovedAnimalAsset.WaterPose water = species.isSemiAquatic()
                ? aquaticPostures.computeIfAbsent(entity, ignored -> new AquaticPoseClock()).update(
                entity.isInWater() && !entity.isInLava(), entity.isBackFloating(),
                ((double) entity.tickCount + partialTick) / 20.0D)
                : ApprovedAnimalAsset.WaterPose.NONE;
        RaccoonGaitClock gaitClock = gaitClocks.computeIfAbsent(entity, ignored -> new RaccoonGaitClock());
        // Deer, red panda and gundi assets that use the rigid remodel take the bounded gait, which
        // is capped by the asset's maximum ground cadence. Everything else uses the plain gait.
        boolean boundedLandRefit = asset.usesRigidRemodel()
                && (species == AnimalSpecies.DEER || species == AnimalSpecies.RED_PANDA
                || species == AnimalSpecies.GUNDI);
        ApprovedAnimalAsset.Locomotion locomotion = boundedLandRefit
                ? gaitClock.updateBounded(asset, entity.walkAnimation.position(partialTick),
                entity.walkAnimation.speed(partialTick), idleSeconds, entity.isBaby(),
                ((double) entity.tickCount + partialTick) / 20.0D, asset.maximumGroundCadence())
                : gaitClock.update(asset, entity.walkAnimation.position(partialTick),
                entity.walkAnimation.speed(partialTick), idleSeconds, entity.isBaby());
        // The base locomotion is fed in and refined using the interpolated X/Z position. The
        // entity counts as grounded only when it is on the ground and in neither water nor lava.
        if (usesActualDistanceGait(species)) {
            locomotion = otterGaits.computeIfAbsent(entity, ignored -> new OtterGaitClock()).update(asset, locomotion,
                    Mth.lerp(partialTick, entity.xOld, entity.getX()),
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()),
                    ((double) entity.tickCount + partialTick) / 20.0D,
                    entity.onGround() && !entity.isInWater() && !entity.isInLava(),
                    water.weight());
        }
        // Squirrel posture is layered on top of whatever locomotion was computed above.
        if (species == AnimalSpecies.SQUIRREL) {
            locomotion = squirrelPostures.computeIfAbsent(entity, ignored -> new SquirrelPostureClock())
                    .update(locomotion, entity.walkAnimation.speed(partialTick),
                            ((double) entity.tickCount + partialTick) / 20.0D);
        }
        // The raccoon offering carries its phase name, the elapsed time in ticks (not seconds),
        // and the head yaw relative to the body, wrapped to the range -180 to 180 degrees.
        ApprovedAnimalAsset.Offering offering = species == AnimalSpecies.RACCOON
                ? new ApprovedAnimalAsset.Offering(entity.getOfferingPhase().name(),
                Math.max(0F, entity.level().getGameTime() - entity.getOfferingPhaseStartTick() + partialTick),
                Mth.wrapDegrees(state.bodyYaw - Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)))
                : ApprovedAnimalAsset.Offering.NONE;
        // Duck activity and flight are sampled only for ducks. Other species get NONE samples.
        DuckActivityState.Sample activity = species == AnimalSpecies.DUCK
                ? duckActivities.computeIfAbsent(entity, ignored -> new DuckActivityClock()).update(
                entity.getDuckActivityState(), entity.level().getGameTime(), partialTick,
                entity.isBaby(), ((double) entity.tickCount + partialTick) / 20.0D)
                : DuckActivityState.Sample.NONE;
        ApprovedAnimalAsset.FlightPose flight = species == AnimalSpecies.DUCK
                ? duckFlights.computeIfAbsent(entity, ignored -> new DuckFlightClock()).update(
                asset, entity.getDuckFlightState(), entity.level().getGameTime(), partialTick,
                entity.isBaby(), entity.onGround(),
                ((double) entity.tickCount + partialTick) / 20.0D)
                : ApprovedAnimalAsset.FlightPose.NONE;
        // The current phase plays at seconds and blends from the previous phase at its last
        // elapsed time. The weight is eased seconds divided by the pair's transition time.
        // Squirrels take their rise origin from the squirrel fields, and every other species uses
        // the bear ones. Only otters and skunks run the rest clock, and an activity pose is passed
        // only when its weight is positive.
        ApprovedAnimalAsset.Frame frame = asset.frame(entity.getPhase().animationName(), seconds,
                entity.getPreviousPhase().animationName(), entity.getPreviousElapsedSeconds(),
                ApprovedAnimalAsset.Locomotion.ease(seconds / asset.transitionBlendSeconds(
                        entity.getPhase().animationName(), entity.getPreviousPhase().animationName())),
                locomotion, offering,
                species == AnimalSpecies.SQUIRREL
                        ? new ApprovedAnimalAsset.RestOrigin(
                        entity.getSquirrelRiseOriginPhase().animationName(),
                        entity.getSquirrelRiseOriginSeconds())
                        : new ApprovedAnimalAsset.RestOrigin(
                        entity.getBearRiseOriginPhase().animationName(),
                        entity.getBearRiseOriginSeconds()), water,
                species == AnimalSpecies.OTTER || species == AnimalSpecies.SKUNK
                        ? otterRests.computeIfAbsent(entity, ignored -> new OtterRestClock())
                        .update(entity.getOtterRiseCaptureData(),
                                entity.getOtterRecoveryCaptureData(), seconds, locomotion)
                        : ApprovedAnimalAsset.OtterRestPose.NONE,
                activity.weight() > 0F
                        ? new ApprovedAnimalAsset.ActivityPose(activity.clip(), activity.seconds(),
                        activity.weight())
                        : ApprovedAnimalAsset.ActivityPose.NONE, flight);
        // Every species passes through this post-process, keyed by species id and variant, before
        // the vertices are stored.
        state.vertices = BearSurfaceSeparation.apply(species.id(), state.variant, asset, frame.vertices());
        state.itemAnchor.set(frame.itemAnchor());
        state.itemScale = state.variant.equals("baby") ? 0.13F : 0.22F;
        // The item state is cleared every frame so that an item is not drawn after the raccoon
        // stops holding it. Only raccoons refill it.
        state.offeringItem.clear();
        if (species == AnimalSpecies.RACCOON && !entity.getOfferingItem().isEmpty()) {
            // The cast to ClientLevel holds because renderers run only on the client.
            itemModelResolver.updateForTopItem(state.offeringItem, entity.getOfferingItem(),
                    ItemDisplayContext.NONE, (ClientLevel) entity.level(), null, entity.getId());
        }
    }

    @Override
    public void submit(FriendlyAnimalRenderState state, PoseStack stack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // The parent submit runs even for invisible entities. Only this class's own mesh and item
        // are skipped.
        super.submit(state, stack, collector, camera);
        if (state.isInvisible) {
            return;
        }
        stack.pushPose();
        // Rotating by 180 minus the body yaw turns the model space to face the entity's heading.
        stack.rotate(Axis.YP.rotationDegrees(180F - state.bodyYaw));
        // Female raccoons reuse the male texture. Red pandas read from a separate folder keyed by
        // variant, and all other species use "<variant>_<species id>.png".
        String textureVariant = species == AnimalSpecies.RACCOON && state.variant.equals("female")
                ? "male" : state.variant;
        Identifier texture = Identifier.fromNamespaceAndPath("friendlyanimals",
                species == AnimalSpecies.RED_PANDA
                        ? "textures/entity/red_panda_refined/" + state.variant + ".png"
                        : "textures/entity/" + textureVariant + "_" + species.id() + ".png");
        // The geometry callback reads these locals instead of the state object.
        List<ApprovedAnimalAsset.Vertex> vertices = state.vertices;
        int light = state.lightCoords;
        collector.submitCustomGeometry(stack, RenderTypes.entityCutout(texture), (pose, consumer) -> {
            // Every vertex is drawn white and opaque with no overlay and the same packed light.
            // Normals are transformed by the current pose.
            for (ApprovedAnimalAsset.Vertex v : vertices) {
                consumer.addVertex(pose, v.x(), v.y(), v.z())
                        .setColor(255, 255, 255, 255).setUv(v.u(), v.v())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(pose, v.nx(), v.ny(), v.nz());
            }
        });
        // This pose is pushed inside the body rotation, so the anchor is in the rotated model
        // space. The item is then flipped 180 degrees and scaled by itemScale.
        if (!state.offeringItem.isEmpty()) {
            stack.pushPose();
            stack.translate(state.itemAnchor.x, state.itemAnchor.y, state.itemAnchor.z);
            stack.rotate(Axis.YP.rotationDegrees(180F));
            stack.scale(state.itemScale, state.itemScale, state.itemScale);
            state.offeringItem.submit(stack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            stack.popPose();
        }
        // This pop balances the push made before the body rotation. Returning without it would
        // leave the rotation on the shared stack.
        stack.popPose();
    }

}
