/*
 * Loads a capybara rig of bones and textured cubes plus keyframed clips from JSON, samples
 * per-bone offsets for a phase, and turns a Pose into quad vertices with UVs and normals. With a
 * Locomotion, idle and walk are rebuilt procedurally: each leg's pitch and height come from
 * WalkingLeg stride math and blend with the authored idle by walk weight. poseFromCapture eases
 * from a captured snapshot into a new phase, and vertices composes bone matrices parent-first.
 * PoseClock keeps state across update calls so a phase change starts from the pose last shown,
 * optionally carrying its velocity briefly.
 */
package net.jallaro.friendlyanimals.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Approved capybara rig with its animation clips. */
public final class CapybaraAsset {
	/**
	 * Keyframe track: times must be ascending for the binary search, and values holds one row per
	 * time; only the first three components of each row survive interpolation in mix.
	 */
	public record Track(float[] times, float[][] values) {
		/** Holds the first/final values outside the authored interval and blends linearly inside it. */
		public float[] sample(float seconds) {
			int index = Arrays.binarySearch(times, seconds);
			if (index >= 0) return values[index].clone();
			// A miss gives -(insertion point)-1, so upper is the first key after seconds. Example:
			// times {0, 1} with x values {0, 10} at seconds 0.25 gives upper 1, amount 0.25 and x
			// 2.5.
			int upper = -index - 1;
			if (upper == 0) return values[0].clone();
			if (upper >= times.length) return values[values.length - 1].clone();
			float amount = (seconds - times[upper - 1]) / (times[upper] - times[upper - 1]);
			return mix(values[upper - 1], values[upper], amount);
		}
	}
	public record Channels(Track position, Track rotation) {}
	public record Clip(float duration, boolean loop, Map<String, Channels> channels) {
		/**
		 * Looping clips clamp negative times to 0 and then take the remainder, so duration 2 and
		 * seconds 5 give 1; one-shot clips hold at 0 or at duration.
		 */
		float normalize(float seconds) { return loop ? Math.max(0F, seconds) % duration : Math.clamp(seconds, 0F, duration); }
	}
	public record Cube(String name, float[] from, float[] to, float[] origin, float[] rotation, Map<String, float[]> faces) {}
	public record Bone(String name, String parent, float[] pivot, float[] rotation, List<Cube> cubes) {}
	public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}
	/** A clip time sampled from the approved walk, plus a weight for returning to idle. */
	public record Locomotion(float idleSeconds, float walkSeconds, float walkWeight) {
		/**
		 * Speed at which walkWeight reaches 1; speed 0.06 gives ease(0.5) = 0.5.
		 */
		private static final float FULL_WALK_SPEED = 0.12F;

		/**
		 * Maps accumulated walking distance to walk cycles by dividing it by the stride length.
		 * Babies cover a walk cycle over three times the distance of adults.
		 */
		public static Locomotion fromWalkAnimation(float positionDelta, float speed, float idleSeconds, boolean baby,
				float strideBlocks) {
			// Negative deltas count as no distance. With stride 0.9, an adult positionDelta of 7.2
			// gives 1.8 / 0.9 = 2 walk cycles, while a baby gets 0.6 / 0.9, about 0.67.
			float distance = Math.max(0F, positionDelta) / (baby ? 12F : 4F);
			return new Locomotion(idleSeconds, distance / strideBlocks, ease(speed / FULL_WALK_SPEED));
		}
		/** Quintic smootherstep ease, clamped to [0, 1]. */
		public static float ease(float value) {
			// Computes 6t^5 - 15t^4 + 10t^3, which has zero slope at both ends; 0.5 maps to 0.5,
			// inputs at or below 0 give 0, at or above 1 give 1.
			double amount = Math.clamp(value, 0.0, 1.0);
			return (float) (amount * amount * amount * (amount * (amount * 6.0 - 15.0) + 10.0));
		}
	}

	/**
	 * Kept in JSON order; vertices composes each bone from its parent's stored matrix, so a parent
	 * must be listed before its children.
	 */
	public final List<Bone> bones;
	private final Map<String, Bone> byName;
	public final Map<String, Clip> clips;
	/**
	 * Stays empty, so cubes are drawn as boxes, unless loadRuntime replaces it.
	 */
	private ApprovedMeshOverlay overlay = ApprovedMeshOverlay.EMPTY;
	/**
	 * Set only by loadRuntime; while null, pose reports zero support weight.
	 */
	private PoseGrounding poseGrounding;
	/**
	 * True only when loadRuntime read a fitted rig; it enables the staged capture transitions and
	 * sets the anti-penetration flag on poses built by pose.
	 */
	private boolean geometryFittedRig;
	/**
	 * Keyed by the four leg bone names; a hit in samplePose is what gives a bone procedural
	 * stepping.
	 */
	private final Map<String, WalkingLeg> walkingLegs;
	private final float textureWidth, textureHeight;
	private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};
	/**
	 * Each row lists, for the face at the same index in FACES, four indices into the eight box
	 * corners built in vertices; they pair in order with the four UV corners chosen there.
	 */
	private static final int[][] CORNERS = {{0,3,2,1},{1,2,6,5},{5,6,7,4},{4,7,3,0},{3,7,6,2},{4,0,1,5}};
	private static final float[][] NORMALS = {{0,0,-1},{1,0,0},{0,0,1},{-1,0,0},{0,1,0},{0,-1,0}};

	/**
	 * Leg geometry measured from the leg pivot using its lowest cube: soleY is negative when the
	 * foot hangs below the pivot, backZ and frontZ are the foot's z extent, and phaseOffset
	 * staggers the legs within one cycle.
	 */
	private record WalkingLeg(float pivotY, float soleY, float backZ, float frontZ, float phaseOffset) {
		float height() { return -soleY; }
		/** Horizontal ground sweep of the paw over one stride. */
		float sweep() { return 2F * height() * (float)Math.sin(STRIDE_REACH_RADIANS); }
		/** Lowest height of the leg cube after applying a pitch angle. */
		float lowestY(float angle) {
			// Rotating about x maps (y, z) to y cos - z sin, so the sole corner with the larger z
			// times sine ends lowest.
			float sine = (float)Math.sin(angle);
			// Pitching forward lowers the front edge of the paw, pitching back lowers the back edge.
			return pivotY + soleY * (float)Math.cos(angle) - (sine >= 0F ? frontZ : backZ) * sine;
		}
		Step step(float walkSeconds) {
			// Phase is the fractional cycle plus the leg's offset, wrapped below 1. Example:
			// walkSeconds 2.25 gives 0.55 for front_left (offset 0.30) and 0.80 for hind_left
			// (offset 0.55).
			float phase = ((walkSeconds % 1F) + phaseOffset) % 1F, centerZ = (backZ + frontZ) * 0.5F, shoulderZ = centerZ * (float)Math.cos(STRIDE_REACH_RADIANS), halfSweep = sweep() * 0.5F, lift = 0F, z;
			if (phase < STANCE_PORTION) {
				// Stance moves z at a constant rate from shoulderZ - halfSweep to shoulderZ +
				// halfSweep, reached at phase 0.6 where swing takes over.
				z = shoulderZ - halfSweep + sweep() * phase / STANCE_PORTION;
			} else {
				float u = (phase - STANCE_PORTION) / (1F - STANCE_PORTION), smooth = u * u * (3F - 2F * u), h = sweep() * (1F - STANCE_PORTION) / STANCE_PORTION;
				// Swing returns z from + halfSweep to - halfSweep with a smoothstep plus a Hermite
				// start-tangent term; h is the stance rate per unit u (sweep / 0.6 times 0.4), so
				// z keeps its stance velocity at lift-off and arrives at phase 0's value with zero
				// velocity. At u = 0.5 the tangent term is zero and z is back at shoulderZ.
				z = shoulderZ + halfSweep - sweep() * smooth + h * (2F * u * u * u - 3F * u * u + u);
				// A sin^2(pi u) lift has zero vertical velocity at lift-off and touchdown.
				float arc = (float)Math.sin(Math.PI * u);
				lift = height() * SWING_LIFT_PER_LEG_HEIGHT * arc * arc;
			}
			float radius = (float)Math.hypot(height(), centerZ);
			// Treats the paw as lying on a circle of this radius around the pivot and solves for
			// the pitch that puts it at horizontal offset z; the clamp keeps asin defined when z
			// exceeds the radius.
			float rawAngle = (float)(Math.atan2(centerZ, height()) - Math.asin(Math.clamp(z / radius, -1F, 1F)));
			// Scale the stride angle down to the calm-walk reach.
			float angle = rawAngle * WALK_REACH_RADIANS / STRIDE_REACH_RADIANS;
			// offsetZ is always zero here, so samplePose drops the authored forward offset of each
			// leg.
			return new Step(angle, lift, 0F);
		}
	}

	private record Step(float angle, float lift, float offsetZ) {}

	/** Leg sweep angle used to derive the stride length. */
	private static final float STRIDE_REACH_RADIANS = (float) Math.toRadians(32D);
	/** Peak leg pitch of the calm walk. */
	private static final float WALK_REACH_RADIANS = (float) Math.toRadians(9D);
	/**
	 * Fraction of each leg cycle spent in stance; the remaining 0.40 is swing.
	 */
	private static final float STANCE_PORTION = 0.60F;
	private static final float SWING_LIFT_PER_LEG_HEIGHT = 0.04347826F;
	/** Fraction of the authored vertical body bob kept in the calm walk. */
	private static final float WALK_BODY_BOB_SCALE = 0.35F;
	/**
	 * carryTangent fades a carried velocity out over TANGENT_SECONDS, and tangent scales that
	 * velocity so the estimated vertex drift stays near TANGENT_TARGET_BLOCKS.
	 */
	private static final float TANGENT_SECONDS = 0.10F, TANGENT_TARGET_BLOCKS = 0.006F;

	/**
	 * Reads textureSize, bones (name, nullable parent, pivot, rotation, cubes with per-face uv)
	 * and clips. Each leg name below must name a bone with at least one cube, or the lookups
	 * throw; lists and maps are copied into unmodifiable collections.
	 */
	public CapybaraAsset(Reader reader) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		float[] texture = vector(root.getAsJsonArray("textureSize")); textureWidth = texture[0]; textureHeight = texture[1];
		List<Bone> loaded = new ArrayList<>();
		for (JsonElement item : root.getAsJsonArray("bones")) {
			JsonObject bone = item.getAsJsonObject(); List<Cube> cubes = new ArrayList<>();
			for (JsonElement ci : bone.getAsJsonArray("cubes")) {
				JsonObject c = ci.getAsJsonObject(); Map<String, float[]> faces = new LinkedHashMap<>();
				c.getAsJsonObject("faces").entrySet().forEach(e -> faces.put(e.getKey(), vector(e.getValue().getAsJsonObject().getAsJsonArray("uv"))));
				cubes.add(new Cube(c.get("name").getAsString(), vector(c.getAsJsonArray("from")), vector(c.getAsJsonArray("to")), vector(c.getAsJsonArray("origin")), vector(c.getAsJsonArray("rotation")), Map.copyOf(faces)));
			}
			loaded.add(new Bone(bone.get("name").getAsString(), bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString(), vector(bone.getAsJsonArray("pivot")), vector(bone.getAsJsonArray("rotation")), List.copyOf(cubes)));
		}
		bones = List.copyOf(loaded); byName = new HashMap<>(); bones.forEach(b -> byName.put(b.name(), b));
		Map<String, WalkingLeg> legs = new HashMap<>();
		String[] legNames = {"front_left", "hind_left", "front_right", "hind_right"};
		for (int i = 0; i < legNames.length; i++) {
			// The foot is the cube with the lowest from-y; offsets are taken from the leg pivot,
			// and phase offsets 0.30, 0.55, 0.80 and 1.05 follow legNames order (1.05 wraps to
			// 0.05 in step).
			Bone leg = byName.get(legNames[i]); Cube foot = leg.cubes().stream().min(Comparator.comparingDouble(c -> c.from()[1])).orElseThrow();
			legs.put(leg.name(), new WalkingLeg(leg.pivot()[1], foot.from()[1] - leg.pivot()[1], foot.from()[2] - leg.pivot()[2], foot.to()[2] - leg.pivot()[2], 0.30F + i * 0.25F));
		}
		walkingLegs = Map.copyOf(legs);
		Map<String, Clip> animations = new HashMap<>();
		// Each clip maps bone names to optional position and rotation tracks; track returns null
		// for a missing channel object, which sample treats as zero.
		root.getAsJsonObject("clips").entrySet().forEach(e -> {
			JsonObject clipJson = e.getValue().getAsJsonObject(); Map<String, Channels> channels = new HashMap<>();
			clipJson.getAsJsonObject("channels").entrySet().forEach(b -> { JsonObject ch = b.getValue().getAsJsonObject(); channels.put(b.getKey(), new Channels(track(ch.getAsJsonObject("position")), track(ch.getAsJsonObject("rotation")))); });
			animations.put(e.getKey(), new Clip(clipJson.get("duration").getAsFloat(), clipJson.get("loop").getAsBoolean(), Map.copyOf(channels)));
		});
		clips = Map.copyOf(animations);
	}

	/** Stride length derived from the front-leg sweep of the calm walk. */
	public float walkStrideBlocks() {
		// Example: a front leg 8 units tall sweeps 2 * 8 * sin 32° ≈ 8.48, giving a stride of
		// about 0.88.
		return walkingLegs.get("front_left").sweep() / 9.6F;
	}

	public Locomotion locomotion(float positionDelta, float speed, float idleSeconds, boolean baby) {
		return Locomotion.fromWalkAnimation(positionDelta, speed, idleSeconds, baby, walkStrideBlocks());
	}

	/**
	 * Reads the bundled JSON from the classpath; a missing resource or read error becomes
	 * IllegalStateException, and the asset has no grounding and an empty overlay.
	 */
	public static CapybaraAsset load(String variant) {
		String path = "/assets/friendlyanimals/capybara/" + variant + ".json";
		try (InputStream stream = CapybaraAsset.class.getResourceAsStream(path)) {
			if (stream == null) throw new IOException("Missing approved asset " + path);
			return new CapybaraAsset(new InputStreamReader(stream, StandardCharsets.UTF_8));
		} catch (IOException exception) { throw new IllegalStateException("Cannot load capybara asset", exception); }
	}

	public static CapybaraAsset loadRuntime(String variant) {
		CapybaraAsset asset;
		try (Reader fitted = ApprovedMeshOverlay.runtimeRig("capybara", variant)) {
			// Falls back to the bundled rig when no fitted rig is supplied; grounding is built
			// afterwards from the finished asset.
			asset = fitted == null ? load(variant) : new CapybaraAsset(fitted);
			asset.geometryFittedRig = fitted != null;
		} catch (IOException exception) { throw new IllegalStateException("Cannot load approved capybara runtime rig", exception); }
		asset.poseGrounding = PoseGrounding.forCapybara(asset);
		asset.overlay = ApprovedMeshOverlay.load("capybara", variant);
		Set<String> found = new HashSet<>();
		// Collects cube names the overlay matches by cube, bone, origin and rotation; loading
		// fails unless that set equals the overlay's name set, so each overlay mesh is attached to
		// some cube.
		for (Bone bone : asset.bones) for (Cube cube : bone.cubes()) if (asset.overlay.mesh(cube.name(), bone.name(), cube.origin(), cube.rotation()) != null) found.add(cube.name());
		if (!found.equals(asset.overlay.names())) throw new IllegalStateException("Unattached approved derivative");
		return asset;
	}

	private static Track track(JsonObject o) {
		if (o == null) return null; float[] times = vector(o.getAsJsonArray("times")); float[][] values = new float[times.length][];
		for (int i = 0; i < times.length; i++) values[i] = vector(o.getAsJsonArray("values").get(i).getAsJsonArray());
		return new Track(times, values);
	}
	private static float[] vector(JsonArray a) { float[] v = new float[a.size()]; for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat(); return v; }
	/**
	 * Linear blend of exactly three components; longer rows are truncated and shorter ones throw.
	 */
	private static float[] mix(float[] a, float[] b, float amount) { return new float[]{a[0] + (b[0]-a[0])*amount, a[1] + (b[1]-a[1])*amount, a[2] + (b[2]-a[2])*amount}; }
	private static float[] sample(Clip clip, String bone, boolean rotation, float seconds) {
		// A bone with no channel in the clip, or a channel lacking this track, rests at zero
		// offset.
		Channels channels = clip.channels().get(bone); if (channels == null) return new float[3];
		Track track = rotation ? channels.rotation() : channels.position();
		return track == null ? new float[3] : track.sample(clip.normalize(seconds));
	}

	/** Samples the authored walk with its vertical body bob reduced. */
	private float[] sampleCalmWalk(String bone, boolean rotation, float seconds) {
		float[] pose = sample(clips.get("walk"), bone, rotation, seconds);
		if (bone.equals("body") && !rotation) pose[1] *= WALK_BODY_BOB_SCALE;
		return pose;
	}

	/** Idle and walk phases with locomotion are driven procedurally; every other phase samples its clip. */
	private float[] samplePose(String phase, Clip clip, String bone, boolean rotation, float seconds, Locomotion locomotion) {
		// With a Locomotion, the passed clip and seconds are ignored for idle and walk;
		// idleSeconds and walkSeconds drive both clips instead.
		if (locomotion == null || !phase.equals("idle") && !phase.equals("walk")) return sample(clip, bone, rotation, seconds);
		float[] idle = sample(clips.get("idle"), bone, rotation, locomotion.idleSeconds());
		float[] walk = sampleCalmWalk(bone, rotation, locomotion.walkSeconds());
		WalkingLeg leg = walkingLegs.get(bone);
		// Non-leg bones blend idle toward the calm walk by walkWeight, so weight 0.5 lands
		// halfway.
		if (leg == null) return mix(idle, walk, locomotion.walkWeight());
		Step step = leg.step(locomotion.walkSeconds());
		if (rotation) {
			// Only the pitch (x) is procedural; yaw and roll keep the authored walk values.
			walk[0] = (float)Math.toDegrees(step.angle());
			return mix(idle, walk, locomotion.walkWeight());
		}
		// Replace the authored reach with the procedural one before blending with idle.
		float weight = locomotion.walkWeight();
		walk[2] = step.offsetZ();
		float[] position = mix(idle, walk, weight);
		float idleAngle = (float)Math.toRadians(sample(clips.get("idle"), bone, true, locomotion.idleSeconds())[0]);
		float angle = idleAngle + (step.angle() - idleAngle) * weight;
		// Clearance includes both the blended body bob and the idle leg/body carriage.
		float idleBodyY = sample(clips.get("idle"), "body", false, locomotion.idleSeconds())[1];
		float walkBodyY = sampleCalmWalk("body", false, locomotion.walkSeconds())[1];
		float bodyY = idleBodyY + (walkBodyY - idleBodyY) * weight;
		// Idle sole height in the same frame as clearance: body y plus leg y plus the lowest point
		// of the pitched leg.
		float idleSoleY = idleBodyY + idle[1] + leg.lowestY(idleAngle);
		float clearance = idleSoleY + (step.lift() - idleSoleY) * weight;
		// Place the lowest point of the leg at the blended clearance, cancelling the body translation.
		position[1] = clearance - bodyY - leg.lowestY(angle);
		return position;
	}

	private static Matrix4f rotate(Matrix4f matrix, float[] degrees) {
		final float R = 0.017453292F;
		// JOML post-multiplies, so vertices are rotated about x first, then y, then z; R converts
		// degrees to radians.
		return matrix.rotateZ(degrees[2]*R).rotateY(degrees[1]*R).rotateX(degrees[0]*R);
	}

	public List<Vertex> vertices(String phase, float seconds, String previous, float previousSeconds, float blend) {
		return vertices(phase, seconds, previous, previousSeconds, blend, null);
	}

	public List<Vertex> vertices(String phase, float seconds, String previous, float previousSeconds, float blend,
			Locomotion locomotion) { return vertices(pose(phase, seconds, previous, previousSeconds, blend, locomotion)); }

	/**
	 * Immutable snapshot of per-bone translation and rotation offsets, the weight handed to leg
	 * grounding, and whether legs must be kept from sinking below the ground.
	 */
	public static final class Pose {
		private final Map<String, float[]> positions;
		private final Map<String, float[]> rotations;
		private final float supportWeight;
		private final boolean preventPenetration;
		private Pose(Map<String, float[]> positions, Map<String, float[]> rotations, float supportWeight,
				boolean preventPenetration) {
			// Arrays are cloned so later edits to the caller's maps or arrays cannot change this
			// pose.
			this.positions = copyChannels(positions);
			this.rotations = copyChannels(rotations);
			this.supportWeight = supportWeight;
			this.preventPenetration = preventPenetration;
		}

		private static Map<String, float[]> copyChannels(Map<String, float[]> channels) {
			Map<String, float[]> copy = new HashMap<>();
			channels.forEach((bone, transform) -> copy.put(bone, transform.clone()));
			return Collections.unmodifiableMap(copy);
		}

		public float supportWeight() { return supportWeight; }
	}

	public Pose pose(String phase, float seconds, String previous, float previousSeconds, float blend,
			Locomotion locomotion) {
		// Unknown phases fall back to idle, and an unknown previous phase falls back to the
		// current clip.
		Clip clip = clips.getOrDefault(phase, clips.get("idle")), old = clips.getOrDefault(previous, clip);
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		for (Bone bone : bones) {
			float[] pos = samplePose(phase, clip, bone.name(), false, seconds, locomotion);
			float[] rot = samplePose(phase, clip, bone.name(), true, seconds, locomotion);
			// blend 1 skips the previous phase; lower values mix previous toward current
			// component-wise, rotations as Euler angles.
			if (blend < 1F) {
				pos = mix(samplePose(previous, old, bone.name(), false, previousSeconds, locomotion), pos, blend);
				rot = mix(samplePose(previous, old, bone.name(), true, previousSeconds, locomotion), rot, blend);
			}
			positions.put(bone.name(), pos); rotations.put(bone.name(), rot);
		}
		// Support weight needs both grounding and locomotion; otherwise vertices only keeps legs
		// from penetrating, and only for a fitted rig.
		float weight = poseGrounding == null || locomotion == null ? 0F
				: poseGrounding.weight(phase, seconds, previous, previousSeconds, blend);
		return new Pose(positions, rotations, weight, geometryFittedRig);
	}

	public static Pose blendPose(Pose from, Pose to, float amount) {
		float t = Math.clamp(amount, 0F, 1F);
		// Endpoints return the given pose objects themselves; bones come from the target's key
		// set, so the source must hold the same bones.
		if (t <= 0F) return from;
		if (t >= 1F) return to;
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		for (String bone : to.positions.keySet()) {
			positions.put(bone, mix(from.positions.get(bone), to.positions.get(bone), t));
			rotations.put(bone, mix(from.rotations.get(bone), to.rotations.get(bone), t));
		}
		return new Pose(positions, rotations, from.supportWeight + (to.supportWeight - from.supportWeight) * t,
				from.preventPenetration || to.preventPenetration);
	}

	/**
	 * Rising phases that poseFromCapture stages as gather-then-stand.
	 */
	private static final Set<String> STAND_TRANSITIONS =
			Set.of("lie_to_stand", "wake_to_stand", "sit_to_stand");
	private static boolean rise(String phase) { return STAND_TRANSITIONS.contains(phase); }
	/**
	 * Twelve resting phases; PoseClock.rest lists the same set.
	 */
	private static boolean rest(String phase) {
		return rise(phase) || Set.of("lie_down", "lying", "sit_to_lie", "lie_to_sit", "fall_asleep",
			"sleep", "wake_up", "sit_down", "sitting").contains(phase);
	}

	/** Transitions from a captured source pose into the given phase. */
	public Pose poseFromCapture(String phase, float seconds, Pose source, Locomotion locomotion) {
		// Full clip pose at seconds, with no blend from a previous phase.
		Pose target = pose(phase, seconds, phase, seconds, 1F, locomotion);
		if (!geometryFittedRig) {
			// Rigs without fitted geometry use a plain eased blend.
			return blendPose(source, target, Locomotion.ease(seconds / 0.20F));
		}

		Pose result;
		if (rise(phase)) {
			Clip clip = clips.get(phase);
			// Progress u through the rise clip: the first 38% gathers the body and the rest stands
			// it up.
			float u = Math.clamp(seconds / clip.duration(), 0F, 1F), gatherEnd = 0.38F;
			Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
			source.positions.forEach((bone, transform) -> positions.put(bone, transform.clone()));
			source.rotations.forEach((bone, transform) -> rotations.put(bone, transform.clone()));
			// Gathered pose: the source with every leg rotation and the head pitch zeroed, fully
			// supported and non-penetrating.
			for (String leg : walkingLegs.keySet()) {
				rotations.get(leg)[0] = 0F;
				rotations.get(leg)[1] = 0F;
				rotations.get(leg)[2] = 0F;
			}
			rotations.get("head")[0] = 0F;
			Pose gathered = new Pose(positions, rotations, 1F, true);
			if (u < gatherEnd) {
				Pose gathering = blendPose(source, gathered, Locomotion.ease(u / gatherEnd));
				// The head pitch returns to neutral within the first 40% of the gather.
				Map<String, float[]> headFirst = new HashMap<>(gathering.rotations);
				float[] head = headFirst.get("head").clone();
				// Head pitch fades on a faster curve. Example: u = 0.19 gives ease(0.5) = 0.5 for
				// the body, but u / 0.152 = 1.25 clamps to 1, so the head is already level.
				head[0] = source.rotations.get("head")[0] * (1F - Locomotion.ease(u / (gatherEnd * 0.40F)));
				headFirst.put("head", head);
				result = new Pose(gathering.positions, headFirst, gathering.supportWeight, true);
			}
			else result = blendPose(gathered, pose("idle", 0F, "idle", 0F, 1F, null), Locomotion.ease((u - gatherEnd) / (1F - gatherEnd)));
		} else {
			float duration = clips.getOrDefault(phase, clips.get("idle")).duration();
			boolean entry = Set.of("lie_down", "sit_to_lie", "lie_to_sit", "sit_down").contains(phase);
			// Entry phases blend toward the clip's final pose across its whole duration; other
			// phases blend toward the live clip pose over 0.20 s.
			Pose end = entry ? pose(phase, duration, phase, duration, 1F, null) : target;
			result = blendPose(source, end, Locomotion.ease(seconds / (entry ? duration : 0.20F)));
		}
		// Resting phases raise support from the source's weight to 1 over 0.20 s: a source at 0.4
		// gives 0.4 + 0.6 * 0.5 = 0.7 at 0.1 s.
		if (rest(phase)) return new Pose(result.positions, result.rotations,
				source.supportWeight + (1F - source.supportWeight) * Locomotion.ease(seconds / 0.20F), true);
		return result;
	}

	public List<Vertex> vertices(Pose pose) {
		Map<String, Matrix4f> transforms = new HashMap<>();
		List<Vertex> result = new ArrayList<>();
		// Grounding reads copies of the pose's channels, so edits to the returned arrays do not
		// reach the pose.
		PoseGrounding.Sampler groundingSampler = (bone, rotation) ->
				(rotation ? pose.rotations : pose.positions).get(bone).clone();
		for (Bone bone : bones) {
			float[] pos = pose.positions.get(bone.name()), rot = pose.rotations.get(bone.name());
			float[] parentPivot = bone.parent() == null ? new float[3] : byName.get(bone.parent()).pivot();
			Matrix4f matrix = bone.parent() == null ? new Matrix4f() : new Matrix4f(transforms.get(bone.parent()));
			// Bone frames sit at their pivots: the translation is the pivot relative to the
			// parent's pivot plus the animated offset, then rest rotation plus animated rotation
			// is applied.
			matrix.translate(bone.pivot()[0] - parentPivot[0] + pos[0], bone.pivot()[1] - parentPivot[1] + pos[1], bone.pivot()[2] - parentPivot[2] + pos[2]);
			rotate(matrix, new float[]{bone.rotation()[0] + rot[0], bone.rotation()[1] + rot[1], bone.rotation()[2] + rot[2]});
			// Ground supported legs, otherwise only keep them from sinking below the ground.
			if (pose.supportWeight > 0F) poseGrounding.groundLeg(bone.name(), matrix, pose.supportWeight, groundingSampler);
			else if (pose.preventPenetration) poseGrounding.preventLegPenetration(bone.name(), matrix, groundingSampler);
			// Stored after grounding, so children inherit the grounded leg matrix.
			transforms.put(bone.name(), matrix);

			for (Cube cube : bone.cubes()) {
				// Cube coordinates are model-space: shift to the cube origin relative to the bone
				// pivot, rotate the cube there, then move back by the origin.
				Matrix4f local = new Matrix4f(matrix).translate(cube.origin()[0]-bone.pivot()[0], cube.origin()[1]-bone.pivot()[1], cube.origin()[2]-bone.pivot()[2]);
				rotate(local, cube.rotation());
				local.translate(-cube.origin()[0], -cube.origin()[1], -cube.origin()[2]);
				// A matched overlay mesh is emitted instead of the box.
				ApprovedMeshOverlay.Mesh replacement = overlay.mesh(cube.name(), bone.name(), cube.origin(), cube.rotation());
				if (replacement != null) {
					for (ApprovedMeshOverlay.Corner replacementCorner : replacement.corners()) {
						ApprovedMeshOverlay.Corner v = ApprovedMeshOverlay.transform(replacementCorner, local);
						result.add(new Vertex(v.x(), v.y(), v.z(), v.u(), v.v(), v.nx(), v.ny(), v.nz()));
					}
					continue;
				}
				float x=cube.from()[0], y=cube.from()[1], z=cube.from()[2], X=cube.to()[0], Y=cube.to()[1], Z=cube.to()[2];
				float[][] corners = {{x,y,z},{X,y,z},{X,Y,z},{x,Y,z},{x,y,Z},{X,y,Z},{X,Y,Z},{x,Y,Z}};
				for (int f=0; f<FACES.length; f++) {
					// Faces without a uv entry are not emitted.
					float[] uv = cube.faces().get(FACES[f]); if (uv == null) continue;
					float[][] uvs = {{uv[0],uv[3]},{uv[0],uv[1]},{uv[2],uv[1]},{uv[2],uv[3]}};
					// Normals use the direction transform, so bone translations do not affect
					// them.
					Vector3f normal = local.transformDirection(new Vector3f(NORMALS[f])).normalize();
					for (int k=0; k<4; k++) {
						Vector3f v = local.transformPosition(new Vector3f(corners[CORNERS[f][k]]));
						// Positions are divided by 16 and UVs by the texture size; each face adds
						// four vertices in CORNERS order.
						result.add(new Vertex(v.x/16F, v.y/16F, v.z/16F, uvs[k][0]/textureWidth, uvs[k][1]/textureHeight, normal.x, normal.y, normal.z));
					}
				}
			}
		}
		return List.copyOf(result);
	}

	private static final class PoseTangent {
		private final Map<String, float[]> positions, rotations;
		private final float support;
		private PoseTangent(Map<String, float[]> positions, Map<String, float[]> rotations, float support) {
			this.positions = positions; this.rotations = rotations; this.support = support;
		}
	}

	private PoseTangent tangent(Pose before, Pose at, float deltaSeconds) {
		float maximumSpeed = 0F;
		// Vertices are paired by index, which holds because both poses run through the same bones,
		// cubes, faces and overlay.
		List<Vertex> oldVertices = vertices(before), newVertices = vertices(at);
		for (int i = 0; i < oldVertices.size(); i++) {
			Vertex a = oldVertices.get(i), b = newVertices.get(i);
			float dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
			maximumSpeed = Math.max(maximumSpeed, (float)Math.sqrt(dx * dx + dy * dy + dz * dz) / deltaSeconds);
		}
		// carryTangent adds tangent * s * (1 - s/T)^3, whose peak at s = T/4 is T * 27/256, so
		// this denominator estimates the largest vertex drift. Example: a peak speed of 1 block/s
		// gives 0.0105, so scale ≈ 0.006 / 0.0105 ≈ 0.57.
		float scale = maximumSpeed > 0F
				? Math.min(1F, TANGENT_TARGET_BLOCKS / (maximumSpeed * TANGENT_SECONDS * 27F / 256F))
				: 1F;
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		// Per-bone finite-difference velocity of position, rotation and support, all shrunk by the
		// same scale.
		for (String bone : at.positions.keySet()) {
			float[] pos = new float[3], rot = new float[3];
			for (int i = 0; i < 3; i++) {
				pos[i] = (at.positions.get(bone)[i] - before.positions.get(bone)[i]) / deltaSeconds * scale;
				rot[i] = (at.rotations.get(bone)[i] - before.rotations.get(bone)[i]) / deltaSeconds * scale;
			}
			positions.put(bone, pos); rotations.put(bone, rot);
		}
		return new PoseTangent(positions, rotations,
				(at.supportWeight - before.supportWeight) / deltaSeconds * scale);
	}

	private static Pose carryTangent(Pose pose, PoseTangent tangent, float seconds) {
		if (tangent == null || seconds <= 0F || seconds >= TANGENT_SECONDS) return pose;
		// h starts at 0 with slope 1 and ends at 0 with zero slope, so the pose first continues at
		// the carried velocity and then settles onto the uncarried pose at TANGENT_SECONDS.
		float q = 1F - seconds / TANGENT_SECONDS, h = seconds * q * q * q;
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		for (String bone : pose.positions.keySet()) {
			float[] pos = pose.positions.get(bone).clone(), rot = pose.rotations.get(bone).clone();
			for (int i = 0; i < 3; i++) {
				pos[i] += tangent.positions.get(bone)[i] * h;
				rot[i] += tangent.rotations.get(bone)[i] * h;
			}
			positions.put(bone, pos); rotations.put(bone, rot);
		}
		return new Pose(positions, rotations,
				Math.clamp(pose.supportWeight + tangent.support * h, 0F, 1F), pose.preventPenetration);
	}

	/**
	 * Tracks what one animated caller last displayed; each update compares asset, phase and start
	 * tick with the stored ones to continue, capture the shown pose as a transition source, or
	 * reset.
	 */
	public static final class PoseClock {
		private CapybaraAsset asset;
		private String phase, previous;
		private long startTick;
		private float previousSeconds, lastSeconds;
		private Locomotion lastLocomotion;
		private Pose source;
		private PoseTangent tangent;
		private boolean captured;

		public Pose update(CapybaraAsset nextAsset, String nextPhase, float seconds, String nextPrevious,
				float nextPreviousSeconds, long nextStartTick, Locomotion locomotion) {
			// sameKey means the same clip run continues; a step backward in time within it, beyond
			// 0.00001 s, counts as a restart.
			boolean sameKey = asset == nextAsset && nextPhase.equals(phase) && startTick == nextStartTick;
			boolean reset = asset != nextAsset || phase == null || sameKey && seconds < lastSeconds - 0.00001F;
			if (reset) {
				source = null; tangent = null; captured = false;
				/* With no earlier state to continue from, start a resting transition from the previous phase's pose. */
				if (!nextPhase.equals(nextPrevious) && (rest(nextPhase) || rest(nextPrevious))) {
					source = nextAsset.pose(nextPrevious, nextPreviousSeconds, nextPrevious, nextPreviousSeconds,
						1F, locomotion);
					captured = true;
				}
			} else if (!sameKey) {
				// Transitions into or out of a resting phase, or following a capture, start from a
				// captured source.
				boolean related = rest(nextPhase) || rest(nextPrevious) || captured;
				if (related) {
					// These calls read the stored phase, asset and start tick, so they must run
					// before the state is overwritten below.
					if (representsPrevious(nextPrevious, nextPreviousSeconds, nextStartTick)) {
						float outgoingTime = sourceSeconds(nextPreviousSeconds, nextStartTick);
						// Tangent sample spacing: 0.001 s, shorter when the outgoing time is
						// smaller, and zero (no tangent) at time 0.
						float delta = Math.min(0.001F, Math.max(0F, outgoingTime));
						Locomotion outgoingMotion = lastLocomotion == null ? locomotion : lastLocomotion;
						Pose boundary = current(outgoingTime, outgoingMotion);
						Pose earlier = delta > 0F ? current(outgoingTime - delta, outgoingMotion) : boundary;
						PoseTangent nextTangent = delta > 0F ? asset.tangent(earlier, boundary, delta) : null;
						// boundary may itself be a captured transition pose, so chained
						// transitions continue from what was drawn.
						source = boundary;
						tangent = nextTangent;
					} else {
						// The shown pose does not match the reported previous phase; start from that phase's pose instead.
						source = nextAsset.pose(nextPrevious, nextPreviousSeconds, nextPrevious, nextPreviousSeconds, 1F, locomotion);
						tangent = null;
					}
					captured = true;
				} else {
					source = null; tangent = null; captured = false;
				}
			}
			asset = nextAsset; phase = nextPhase; previous = nextPrevious; previousSeconds = nextPreviousSeconds;
			startTick = nextStartTick; lastSeconds = seconds; lastLocomotion = locomotion;
			// Non-resting captures end after 0.20 s, where both the captured and the ordinary
			// blend have reached the clip pose, so dropping the capture causes no jump.
			if (captured && !rest(phase) && seconds >= 0.20F) {
				source = null; tangent = null; captured = false;
			}
			return current(seconds, locomotion);
		}

		private boolean representsPrevious(String nextPrevious, float seconds, long nextStartTick) {
			if (!phase.equals(nextPrevious) || nextStartTick < startTick) return false;
			Clip clip = asset.clips.get(phase);
			if (clip == null) return false;
			// Clip length in game ticks at 20 per second, at least 1.
			long durationTicks = Math.max(1, Math.round(clip.duration() * 20F));
			long ticks = nextStartTick - startTick;
			// Loops are compared modulo their duration, other clips hold at their end.
			float expected = (clip.loop() ? ticks % durationTicks : Math.min(ticks, durationTicks)) / 20F;
			return Math.abs(expected - seconds) <= 0.001F;
		}

		/**
		 * Adding one duration to a wrapped loop samples the same clip time, keeps current from
		 * re-applying the start-of-phase blend when the duration is at least 0.20 s, and leaves
		 * room for the earlier tangent sample at a wrap. Example: 0.5 becomes 2.0 for a 1.5 s
		 * loop.
		 */
		private float sourceSeconds(float normalizedSeconds, long nextStartTick) {
			Clip clip = asset.clips.get(phase);
			if (clip != null && clip.loop()
					&& nextStartTick - startTick >= Math.max(1, Math.round(clip.duration() * 20F))) {
				// Once a loop has wrapped, continue from its end instead of its beginning.
				return normalizedSeconds + clip.duration();
			}
			return normalizedSeconds;
		}

		private Pose current(float seconds, Locomotion locomotion) {
			if (captured && source != null)
				return carryTangent(asset.poseFromCapture(phase, seconds, source, locomotion), tangent, seconds);
			// Ordinary path: ease in from the previous phase over the first 0.20 s.
			return asset.pose(phase, seconds, previous, previousSeconds, Locomotion.ease(seconds / 0.20F), locomotion);
		}

		/**
		 * Same twelve resting phases as the outer rest; inside PoseClock this nested copy is the
		 * one that calls resolve to.
		 */
		private static boolean rest(String phase) { return switch (phase) {
			case "sit_down", "sitting", "sit_to_stand", "lie_down", "lying", "lie_to_stand", "sit_to_lie", "lie_to_sit", "fall_asleep", "sleep", "wake_up", "wake_to_stand" -> true; default -> false; }; }
	}
}
