/*
 * Provides the duck's flight pose and smooths it across flight-state changes. On each update the
 * target pose is sampled from the asset's flight clip for the current phase. The clock then either
 * snaps to that target (first call, new model, or a gap over 0.5 s), passes it through, or blends
 * from the last drawn pose over 0.15 s. The last drawn pose is kept for visible(), which the
 * renderer checks for culling. Time is expected to rise from call to call; a call that repeats or
 * rewinds time does not advance the blend.
 */
package net.jallaro.friendlyanimals.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.FlightPose;
import net.jallaro.friendlyanimals.client.ApprovedAnimalAsset.FlightTransform;
import net.jallaro.friendlyanimals.entity.DuckFlightPhase;
import net.jallaro.friendlyanimals.entity.DuckFlightState;

public final class DuckFlightClock {
	/**
	 * Blend window: a change at 10.00 s followed by an update at 10.075 s gives elapsed 0.5, hence
	 * ease(0.5).
	 */
	private static final double RECONCILE_SECONDS = 0.15D;

	private ApprovedAnimalAsset model;
	private boolean initialized;
	private boolean reconciling;
	private boolean targetPresent;
	/**
	 * The last flight state seen; any change by equals restarts the blend from the pose currently
	 * drawn.
	 */
	private DuckFlightState key = DuckFlightState.NONE;

	private double previousSeconds;
	private double changedSeconds;
	/**
	 * source is the pose frozen when the latest change began; drawn is the pose returned last.
	 */
	private FlightPose source = FlightPose.NONE;
	private FlightPose drawn = FlightPose.NONE;

	/**
	 * Stays true while a pose is fading out after its target has disappeared.
	 */
	public boolean visible() {
		return drawn.weight() > 0.0F;
	}

	public FlightPose update(
		ApprovedAnimalAsset asset,
		DuckFlightState state,
		long gameTick,
		float partialTick,
		boolean baby,
		boolean onGround,
		double seconds
	) {
		// Babies and invalid input clear all state, so the next valid call snaps without blending.
		if (asset == null || state == null || baby || !Double.isFinite(seconds) || !Float.isFinite(partialTick)) {
			reset();
			return FlightPose.NONE;
		}

		FlightPose target = target(asset, state, gameTick, partialTick, !onGround);
		boolean present = target.weight() > 0.0F;
		// A new model or a long gap restarts the clock without blending.
		if (
			!initialized
				|| model != asset
				|| seconds - previousSeconds > 0.5D
		) {
			initialized = true;
			model = asset;
			changedSeconds = seconds;
			previousSeconds = seconds;
			key = state;
			targetPresent = present;
			reconciling = false;
			drawn = target;
			return target;
		}
		// A rewind of time is treated as a change too and restarts the blend.
		if (!state.equals(key) || present != targetPresent || seconds < previousSeconds) {
			source = drawn;
			key = state;
			targetPresent = present;
			changedSeconds = seconds;
			reconciling = true;
		}
		// Time that does not advance keeps the drawn pose and only refreshes its airborne flag;
		// the blend does not progress.
		if (seconds <= previousSeconds) {
			previousSeconds = seconds;
			return drawn = airborne(drawn, !onGround);
		}
		previousSeconds = seconds;
		if (!reconciling) {
			drawn = target;
			return target;
		}

		// A value of 1 or more means the 0.15 s window has passed.
		double elapsed = (seconds - changedSeconds) / RECONCILE_SECONDS;
		if (elapsed >= 1.0D) {
			reconciling = false;
			drawn = target;
			return target;
		}
		float blend = ApprovedAnimalAsset.Locomotion.ease((float) elapsed);
		// Fading in from no pose scales the target's weight by the blend; the next branch fades an
		// absent target out symmetrically.
		if (source.weight() <= 0.0F) {
			return drawn = weighted(target, blend, !onGround);
		}
		if (target.weight() <= 0.0F) {
			return drawn = weighted(source, 1.0F - blend, !onGround);
		}
		// When both poses are present, each bone's transform is mixed linearly. A target bone
		// missing from the source ends the blend with a full reset.
		Map<String, FlightTransform> values = new LinkedHashMap<>();
		for (Map.Entry<String, FlightTransform> entry : target.transforms().entrySet()) {
			FlightTransform before = source.transforms().get(entry.getKey());
			if (before == null) {
				reset();
				return FlightPose.NONE;
			}
			FlightTransform after = entry.getValue();
			values.put(
				entry.getKey(),
				new FlightTransform(
					mix(before.x(), after.x(), blend),
					mix(before.y(), after.y(), blend),
					mix(before.z(), after.z(), blend),
					mix(before.pitch(), after.pitch(), blend),
					mix(before.yaw(), after.yaw(), blend),
					mix(before.roll(), after.roll(), blend)
				)
			);
		}
		// The weight is mixed as well as the transforms, so two poses of different strength blend
		// smoothly.
		return drawn = new FlightPose(values, mix(source.weight(), target.weight(), blend), !onGround);
	}

	private static FlightPose target(
		ApprovedAnimalAsset asset,
		DuckFlightState state,
		long gameTick,
		float partialTick,
		boolean airborne
	) {
		// No pose unless the state is present, has not started in the future, is no older than
		// MAX_METADATA_TICKS, and the asset is a rigid remodel or has exactly 13 bones.
		if (
			!state.present()
				|| gameTick < state.started()
				|| gameTick - state.started() > DuckFlightState.MAX_METADATA_TICKS
				|| !asset.usesRigidRemodel() && asset.bones.size() != 13
		) {
			return FlightPose.NONE;
		}
		String name = switch (state.phase()) {
			case TAKEOFF -> "flight_takeoff";
			case FLAP -> "flight_flap";
			case LAND -> "flight_land";
			// Other phases look up the empty name and must still pass the clip checks below.
			default -> "";
		};
		ApprovedAnimalAsset.Clip clip = asset.clips.get(name);
		// The clip must last 0.4 s (within 1e-5) and loop exactly when the phase is FLAP.
		if (
			clip == null
				|| !Float.isFinite(clip.duration())
				|| Math.abs(clip.duration() - 0.4F) > 1.0E-5F
				|| clip.loop() != (state.phase() == DuckFlightPhase.FLAP)
		) {
			return FlightPose.NONE;
		}
		float time = clip.normalize(state.elapsedSeconds(gameTick, partialTick));
		if (!Float.isFinite(time)) {
			return FlightPose.NONE;
		}
		// Times within 1e-6 of an end are snapped: a looping clip wraps to 0 and a one-shot clip
		// clamps to its duration.
		if (time < 1.0E-6F || clip.loop() && clip.duration() - time < 1.0E-6F) {
			time = 0.0F;
		} else if (!clip.loop() && clip.duration() - time < 1.0E-6F) {
			time = clip.duration();
		}
		Map<String, FlightTransform> result = new LinkedHashMap<>();
		for (ApprovedAnimalAsset.Bone bone : asset.bones) {
			ApprovedAnimalAsset.Channels channels = clip.channels().get(bone.name());
			// A bone with no channel gets zeros, since new float[3] starts at zero.
			float[] p = channels == null || channels.position() == null ? new float[3] : channels.position().sample(time);
			float[] r = channels == null || channels.rotation() == null ? new float[3] : channels.rotation().sample(time);
			result.put(bone.name(), new FlightTransform(p[0], p[1], p[2], r[0], r[1], r[2]));
		}
		return new FlightPose(result, 1.0F, airborne);
	}

	private static float mix(float a, float b, float t) {
		// Linear interpolation: mix(0, 10, 0.25) = 2.5.
		return a + (b - a) * t;
	}

	private static FlightPose weighted(FlightPose pose, float amount, boolean airborne) {
		// A non-positive result collapses to NONE, so visible() reports false once a fade reaches
		// zero.
		float weight = pose.weight() * amount;
		return weight <= 0.0F
			? FlightPose.NONE
			: new FlightPose(pose.transforms(), weight, airborne);
	}

	private static FlightPose airborne(FlightPose pose, boolean airborne) {
		return pose.weight() <= 0.0F
			? FlightPose.NONE
			: new FlightPose(pose.transforms(), pose.weight(), airborne);
	}

	/**
	 * previousSeconds and changedSeconds are left as they are; clearing initialized makes the next
	 * update overwrite them.
	 */
	private void reset() {
		initialized = false;
		model = null;
		key = DuckFlightState.NONE;
		reconciling = false;
		targetPresent = false;
		source = FlightPose.NONE;
		drawn = FlightPose.NONE;
	}
}
