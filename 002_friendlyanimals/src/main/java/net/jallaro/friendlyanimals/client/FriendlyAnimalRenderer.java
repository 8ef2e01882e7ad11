/*
 * Draws each animal as a custom vertex mesh rather than a part-based model. extractRenderState
 * runs the per-entity clocks for gait, posture, water, duck activity and duck flight, passes their
 * results to the variant's asset and stores the resulting Frame in the render state. submit reads
 * only that state: it turns the pose stack by body yaw, emits the vertices with a species and
 * variant texture, and draws any raccoon offering item at the frame's anchor. The clocks live in
 * weak maps owned by this renderer, so each entity keeps its smoothing state from frame to frame.
 */
package net.jallaro.friendlyanimals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.ActivityPose;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.FlightPose;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.Frame;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.Locomotion;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.Offering;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.OtterRestPose;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.RestOrigin;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.Vertex;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.WaterPose;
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

public final class FriendlyAnimalRenderer extends EntityRenderer<FriendlyAnimal, FriendlyAnimalRenderState> {
	/**
	 * Keyed by the variant strings chosen in extractRenderState ("female", "male" or "adult", plus
	 * "baby"); a variant without a key here would make models.get return null there.
	 */
	private final Map<String, ApprovedAnimalAsset> models;
	private final AnimalSpecies species;
	private final ItemModelResolver itemModelResolver;
	/**
	 * Weak keys let a clock be dropped once its entity is no longer strongly referenced elsewhere,
	 * so these maps do not keep removed animals alive.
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
		// Any species not named here falls through to 0.38.
		this.shadowRadius = species == AnimalSpecies.SQUIRREL
			? 0.2F
			: species == AnimalSpecies.BROWN_BEAR
				? 0.85F
			: species == AnimalSpecies.GUNDI
				? 0.24F
				: species == AnimalSpecies.DEER
					? 0.48F
				: species == AnimalSpecies.OTTER
					? 0.30F
					: species == AnimalSpecies.DUCK
						? 0.25F
					: species == AnimalSpecies.SKUNK
						? 0.28F
					: 0.38F;
		// Every asset is loaded once, when the renderer is built: three variants for species with
		// sex variants and two otherwise.
		this.models = species.hasSexVariants()
			? Map.of(
				"female",
				ApprovedAnimalAsset.loadRuntime(species.id(), "female"),
				"male",
				ApprovedAnimalAsset.loadRuntime(species.id(), "male"),
				"baby",
				ApprovedAnimalAsset.loadRuntime(species.id(), "baby")
			)
			: Map.of(
				"adult",
				ApprovedAnimalAsset.loadRuntime(species.id(), "adult"),
				"baby",
				ApprovedAnimalAsset.loadRuntime(species.id(), "baby")
			);
	}

	@Override
	protected float getShadowRadius(FriendlyAnimalRenderState state) {
		// Babies get a scaled shadow, for example 0.85 × 0.5 = 0.425 for a bear cub and 0.2 × 0.55
		// = 0.11 for a baby squirrel.
		return state.variant.equals("baby")
			? this.shadowRadius * (this.species == AnimalSpecies.BROWN_BEAR ? 0.5F : 0.55F)
			: this.shadowRadius;
	}

	@Override
	protected boolean shouldShowName(FriendlyAnimal entity, double distanceToCameraSq) {
		// The base renderer's rule and AnimalNameVisibility must both allow the name.
		return super.shouldShowName(entity, distanceToCameraSq)
			&& AnimalNameVisibility.allows(entity, distanceToCameraSq);
	}

	@Override
	protected AABB getBoundingBoxForCulling(FriendlyAnimal entity, float partialTick) {
		// inflate grows the box by the given amount on each side of each axis, so 0.50 adds 1.0
		// block to the total width.
		AABB box = super.getBoundingBoxForCulling(entity, partialTick);
		RefitVisualBounds.Envelope refit = RefitVisualBounds.forVariant(
			this.species.id(),
			entity.isBaby(),
			entity.getAppearance()
		);
		// A refit envelope for the variant takes precedence, and none of the species-specific
		// padding below is applied.
		if (refit != null) {
			return box.inflate(
				refit.horizontalPadding(),
				refit.verticalPadding(),
				refit.horizontalPadding()
			);
		}
		if (this.species == AnimalSpecies.OTTER) {
			return box.inflate(0.50D, 0.32D, 0.50D);
		}
		if (this.species == AnimalSpecies.PENGUIN) {
			return box.inflate(0.95D, 0.20D, 0.95D);
		}
		if (this.species == AnimalSpecies.SKUNK) {
			return box.inflate(0.40D, 0.55D, 0.40D);
		}
		if (this.species == AnimalSpecies.DUCK) {
			// This reads the clock stored by extractRenderState, so it is null until this duck has
			// been extracted once.
			DuckFlightClock flight = this.duckFlights.get(entity);
			// The wide box also covers a flight pose that is still fading out after the flight
			// state ends, so the wings are not culled mid-blend.
			if (
				!entity.isBaby()
					&& (entity.getDuckFlightState().present() || flight != null && flight.visible())
			) {
				return box.inflate(0.75D, 0.55D, 0.75D);
			}
			double margin = DuckActivity.horizontalMargin(entity.isBaby());
			return box.inflate(margin, 0.10D, margin);
		}
		if (this.species == AnimalSpecies.BROWN_BEAR) {
			return box.inflate(entity.isBaby() ? 0.32D : 0.65D, 0.08D, entity.isBaby() ? 0.32D : 0.65D);
		}
		return box;
	}

	/**
	 * These species get their locomotion from the horizontal distance actually travelled, not only
	 * from walkAnimation.
	 */
	static boolean usesActualDistanceGait(AnimalSpecies candidate) {
		return candidate == AnimalSpecies.OTTER
			|| candidate == AnimalSpecies.DUCK
			|| candidate == AnimalSpecies.PENGUIN;
	}

	@Override
	public FriendlyAnimalRenderState createRenderState() {
		return new FriendlyAnimalRenderState();
	}

	@Override
	public void extractRenderState(
		FriendlyAnimal entity,
		FriendlyAnimalRenderState state,
		float partialTick
	) {
		super.extractRenderState(entity, state, partialTick);
		// An appearance of 1 means male; every other value gives female.
		state.variant = entity.isBaby()
			? "baby"
			: this.species.hasSexVariants()
				? entity.getAppearance() == 1 ? "male" : "female"
				: "adult";
		// rotLerp interpolates along the shorter arc, so a turn across ±180 degrees does not spin
		// the wrong way.
		state.bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		// Seconds since the current phase began, in 20-tick seconds: game time 1040, phase start
		// 1000 and partial 0.5 give 40.5 / 20 = 2.025. The clamp keeps a start tick later than the
		// client's game time from yielding negative time.
		float seconds = Math.max(
			0.0F,
			(entity.level().getGameTime() - entity.getPhaseStartTick() + partialTick) / 20.0F
		);
		// Wraps every 80 ticks, so idle time loops from 0 to just under 4 seconds; floorMod keeps
		// it non-negative.
		float idleSeconds = (Math.floorMod(entity.tickCount, 80) + partialTick) / 20.0F;
		ApprovedAnimalAsset asset = this.models.get(state.variant);
		// Lava is excluded, so standing in lava that is also flagged as water does not trigger the
		// swimming pose.
		WaterPose water = this.species.isSemiAquatic()
			? this.aquaticPostures.computeIfAbsent(
				entity,
				ignored -> new AquaticPoseClock()
			).update(
				entity.isInWater() && !entity.isInLava(),
				entity.isBackFloating(),
				(entity.tickCount + (double) partialTick) / 20.0D
			)
			: WaterPose.NONE;
		// This clock is created for every species, not just raccoons, and supplies the base
		// locomotion that later steps may replace.
		RaccoonGaitClock gaitClock = this.gaitClocks.computeIfAbsent(
			entity,
			ignored -> new RaccoonGaitClock()
		);
		// Rigid remodels of these three species take the bounded path, which also receives
		// absolute time and the asset's maximum ground cadence.
		boolean boundedLandRefit = asset.usesRigidRemodel()
			&& (
				this.species == AnimalSpecies.DEER
					|| this.species == AnimalSpecies.RED_PANDA
					|| this.species == AnimalSpecies.GUNDI
			);
		Locomotion locomotion = boundedLandRefit
			? gaitClock.updateBounded(
				asset,
				entity.walkAnimation.position(partialTick),
				entity.walkAnimation.speed(partialTick),
				idleSeconds,
				entity.isBaby(),
				(entity.tickCount + (double) partialTick) / 20.0D,
				asset.maximumGroundCadence()
			)
			: gaitClock.update(
				asset,
				entity.walkAnimation.position(partialTick),
				entity.walkAnimation.speed(partialTick),
				idleSeconds,
				entity.isBaby()
			);
		// The result replaces the base locomotion, which is passed in as input. Interpolated x and
		// z give the distance travelled, and the grounded flag leaves out both water and lava.
		if (usesActualDistanceGait(this.species)) {
			locomotion = this.otterGaits.computeIfAbsent(
				entity,
				ignored -> new OtterGaitClock()
			).update(
				asset,
				locomotion,
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()),
				(entity.tickCount + (double) partialTick) / 20.0D,
				entity.onGround() && !entity.isInWater() && !entity.isInLava(),
				water.weight()
			);
		}
		// Squirrels refine whatever locomotion earlier steps produced, using walk speed and time.
		if (this.species == AnimalSpecies.SQUIRREL) {
			locomotion = this.squirrelPostures.computeIfAbsent(
				entity,
				ignored -> new SquirrelPostureClock()
			).update(
				locomotion,
				entity.walkAnimation.speed(partialTick),
				(entity.tickCount + (double) partialTick) / 20.0D
			);
		}
		// Only raccoons get an offering. Its elapsed time stays in ticks (no division by 20), and
		// its angle is body yaw minus head yaw, wrapped to ±180 degrees.
		Offering offering = this.species == AnimalSpecies.RACCOON
			? new Offering(
				entity.getOfferingPhase().name(),
				Math.max(
					0.0F,
					entity.level().getGameTime() - entity.getOfferingPhaseStartTick() + partialTick
				),
				Mth.wrapDegrees(state.bodyYaw - Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot))
			)
			: Offering.NONE;
		// Ducks only; a sample with zero weight becomes ActivityPose.NONE when the frame is built.
		DuckActivityState.Sample activity = this.species == AnimalSpecies.DUCK
			? this.duckActivities.computeIfAbsent(entity, ignored -> new DuckActivityClock()).update(
				entity.getDuckActivityState(),
				entity.level().getGameTime(),
				partialTick,
				entity.isBaby(),
				(entity.tickCount + (double) partialTick) / 20.0D
			)
			: DuckActivityState.Sample.NONE;
		FlightPose flight = this.species == AnimalSpecies.DUCK
			? this.duckFlights.computeIfAbsent(entity, ignored -> new DuckFlightClock()).update(
				asset,
				entity.getDuckFlightState(),
				entity.level().getGameTime(),
				partialTick,
				entity.isBaby(),
				entity.onGround(),
				(entity.tickCount + (double) partialTick) / 20.0D
			)
			: FlightPose.NONE;
		// The phase blend is eased from seconds divided by the transition length; a 0.5 s
		// transition at 0.25 s gives ease(0.5). Squirrels take their rise origin from squirrel
		// data and all other species from bear data. The otter rest clock is shared by otters and
		// skunks.
		Frame frame = asset.frame(
			entity.getPhase().animationName(),
			seconds,
			entity.getPreviousPhase().animationName(),
			entity.getPreviousElapsedSeconds(),
			ApprovedAnimalAsset.Locomotion.ease(
				seconds / asset.transitionBlendSeconds(
					entity.getPhase().animationName(),
					entity.getPreviousPhase().animationName()
				)
			),
			locomotion,
			offering,
			this.species == AnimalSpecies.SQUIRREL
				? new RestOrigin(
					entity.getSquirrelRiseOriginPhase().animationName(),
					entity.getSquirrelRiseOriginSeconds()
				)
				: new RestOrigin(
					entity.getBearRiseOriginPhase().animationName(),
					entity.getBearRiseOriginSeconds()
				),
			water,
			this.species == AnimalSpecies.OTTER || this.species == AnimalSpecies.SKUNK
				? this.otterRests.computeIfAbsent(
					entity,
					ignored -> new OtterRestClock()
				).update(
					entity.getOtterRiseCaptureData(),
					entity.getOtterRecoveryCaptureData(),
					seconds,
					locomotion
				)
				: OtterRestPose.NONE,
			activity.weight() > 0.0F
				? new ActivityPose(
					activity.clip(),
					activity.seconds(),
					activity.weight()
				)
				: ActivityPose.NONE,
			flight
		);
		// The frame's vertex list is kept by reference in the state; submit reads it later.
		state.vertices = frame.vertices();
		state.itemAnchor.set(frame.itemAnchor());
		state.itemScale = state.variant.equals("baby") ? 0.13F : 0.22F;
		// Clearing on every extraction stops an item from an earlier frame being drawn once the
		// raccoon no longer holds one.
		state.offeringItem.clear();
		if (
			this.species == AnimalSpecies.RACCOON
				&& !entity.getOfferingItem().isEmpty()
		) {
			// The cast relies on extraction happening in a client-side level; the entity id is
			// passed as the seed argument.
			this.itemModelResolver.updateForTopItem(
				state.offeringItem,
				entity.getOfferingItem(),
				ItemDisplayContext.NONE,
				(ClientLevel) entity.level(),
				null,
				entity.getId()
			);
		}
	}

	@Override
	public void submit(
		FriendlyAnimalRenderState state,
		PoseStack stack,
		SubmitNodeCollector collector,
		CameraRenderState camera
	) {
		// The base submission runs before the invisibility check, so it still happens for
		// invisible animals.
		super.submit(state, stack, collector, camera);
		if (state.isInvisible) {
			return;
		}
		// The matching pop is at the end; the early return above happens before this push, so
		// nothing is left unbalanced.
		stack.pushPose();
		// Turns model space to face the entity's interpolated body yaw.
		stack.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyYaw));
		// Female raccoons reuse the male texture.
		String textureVariant = this.species == AnimalSpecies.RACCOON
			&& state.variant.equals("female")
			? "male"
			: state.variant;
		// Red pandas read from a refined folder named by variant alone; all other species use
		// "<variant>_<species id>.png".
		Identifier texture = Identifier.fromNamespaceAndPath(
			"friendlyanimals",
			this.species == AnimalSpecies.RED_PANDA
				? "textures/entity/red_panda_refined/" + state.variant + ".png"
				: "textures/entity/" + textureVariant + "_" + this.species.id() + ".png"
		);
		// Copied into locals so the geometry callback uses the values taken here even if it runs
		// later and the state fields have been reassigned by then.
		List<Vertex> vertices = state.vertices;
		int light = state.lightCoords;
		collector.submitCustomGeometry(
			stack,
			RenderTypes.entityCutout(texture),
			(pose, consumer) -> {
				for (Vertex v : vertices) {
					consumer.addVertex(pose, v.x(), v.y(), v.z())
						.setColor(255, 255, 255, 255)
						.setUv(v.u(), v.v())
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light)
						.setNormal(pose, v.nx(), v.ny(), v.nz());
				}
			}
		);
		// The item is placed inside the body-rotated pose, so the anchor is in model space. It is
		// then turned 180 degrees and scaled down.
		if (!state.offeringItem.isEmpty()) {
			stack.pushPose();
			stack.translate(
				state.itemAnchor.x,
				state.itemAnchor.y,
				state.itemAnchor.z
			);
			stack.rotate(Axis.YP.rotationDegrees(180.0F));
			stack.scale(state.itemScale, state.itemScale, state.itemScale);
			state.offeringItem.submit(
				stack,
				collector,
				light,
				OverlayTexture.NO_OVERLAY,
				0
			);
			stack.popPose();
		}
		stack.popPose();
	}
}
