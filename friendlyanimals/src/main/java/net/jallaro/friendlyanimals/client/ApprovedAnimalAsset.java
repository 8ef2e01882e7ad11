package net.jallaro.friendlyanimals.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Approved rig of one species and variant with its animation clips: the general form of the rig
 * that CapybaraAsset holds for the capybara alone. The rig is the runtime rig of the species'
 * approved derivative; replacement meshes and bone offsets come from ApprovedMeshOverlay.
 * frame() layers what the renderer's clocks report (gait, rest origin, otter rest captures, water,
 * raccoon offering, duck activity and flight) over the phase clips and returns the posed vertices.
 */
public final class ApprovedAnimalAsset {
	/**
	 * times must be ascending for the binary search, and each value needs at least three
	 * components for mix.
	 */
	public record Track(float[] times, float[][] values) {
		/** Holds the first/final values outside the authored interval and blends linearly inside it. */
		public float[] sample(float seconds) {
			int index = Arrays.binarySearch(times, seconds);
			// Copies are returned because callers overwrite components of the result in place.
			if (index >= 0) return values[index].clone();
			int upper = -index - 1;
			if (upper == 0) return values[0].clone();
			if (upper >= times.length) return values[values.length - 1].clone();
			float amount = (seconds - times[upper - 1]) / (times[upper] - times[upper - 1]);
			return mix(values[upper - 1], values[upper], amount);
		}
	}
	public record Channels(Track position, Track rotation) {}
	public record Clip(float duration, boolean loop, Map<String, Channels> channels) {
		/** Loops wrap non-negative time; other clips hold their first and last frames. */
		float normalize(float seconds) { return loop ? Math.max(0F, seconds) % duration : Math.clamp(seconds, 0F, duration); }
	}
	public record Cube(String name, float[] from, float[] to, float[] origin, float[] rotation, Map<String, float[]> faces) {}
	public record Bone(String name, String parent, float[] pivot, float[] rotation, List<Cube> cubes) {}
	public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}

	/**
	 * Clip times and weights of the gait. walkSeconds is a time in the walk clip; walkWeight blends
	 * the legs from idle to walk, postureWeight the rest of the body (it follows walkWeight unless
	 * a clock gives the posture its own pace). runWeight blends walk toward the run clip, and
	 * raccoonContact keeps the paws planted by the procedural step even on an authored walk.
	 */
	public record Locomotion(float idleSeconds, float walkSeconds, float walkWeight, float runWeight,
			boolean raccoonContact, float postureWeight) {
		public Locomotion(float idleSeconds, float walkSeconds, float walkWeight, float runWeight, boolean raccoonContact) {
			this(idleSeconds, walkSeconds, walkWeight, runWeight, raccoonContact, walkWeight);
		}
		/** Quintic smootherstep ease, clamped to [0, 1]; ease(0.5) = 0.5. */
		public static float ease(float value) {
			double amount = Math.clamp(value, 0.0, 1.0);
			return (float) (amount * amount * amount * (amount * (amount * 6.0 - 15.0) + 10.0));
		}
	}

	/** The posed vertices in model space (blocks) and where a held item sits. */
	public record Frame(List<Vertex> vertices, Vector3fc itemAnchor) {}
	/** weight blends toward the "swim" clip, backWeight toward "back_float"; both play at seconds. */
	public record WaterPose(float weight, float backWeight, float seconds) {
		public static final WaterPose NONE = new WaterPose(0F, 0F, 0F);
	}
	/** Raccoon offering: phase name, ticks since it began, and head yaw relative to the body. */
	public record Offering(String phase, float ticks, float headYaw) {
		public static final Offering NONE = new Offering("NONE", 0F, 0F);
	}
	/** The rest phase (and its time) that a rise interrupted; "idle" when there is none. */
	public record RestOrigin(String phase, float seconds) {}
	/** Arguments of a pose() call recorded by the entity when it left a rest. */
	public record PoseCapture(String phase, float seconds, String previous, float previousSeconds, float blend) {}
	/**
	 * Otter and skunk rest history: the pose a rise started from and the pose an abrupt exit
	 * from rest left, each with the gait seen when it was captured. Null captures are unused.
	 */
	public record OtterRestPose(PoseCapture rise, PoseCapture exit, Locomotion riseLocomotion,
			Locomotion exitLocomotion, float recoverySeconds) {
		public static final OtterRestPose NONE = new OtterRestPose(null, null, null, null, 0F);
	}
	/** A duck activity clip laid over the phase by weight. */
	public record ActivityPose(String clip, float seconds, float weight) {
		public static final ActivityPose NONE = new ActivityPose("", 0F, 0F);
	}
	/** Offset and rotation (degrees) of one bone, as a clip samples them. */
	public record FlightTransform(float x, float y, float z, float pitch, float yaw, float roll) {}
	/** Bone transforms laid over the phase by weight; airborne poses are not grounded. */
	public record FlightPose(Map<String, FlightTransform> transforms, float weight, boolean airborne) {
		public static final FlightPose NONE = new FlightPose(Map.of(), 0F, false);
	}

	public final List<Bone> bones;
	private final Map<String, Bone> byName;
	public final Map<String, Clip> clips;
	private final String species;
	private final Map<String, WalkingLeg> walkingLegs;
	private final WalkingLeg strideLeg;
	private final boolean authoredLocomotion;
	private final boolean squirrelElbows;
	private final float textureWidth, textureHeight;
	private ApprovedMeshOverlay overlay = ApprovedMeshOverlay.EMPTY;
	private PoseGrounding poseGrounding;
	private final boolean rigidRemodel;

	private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};
	private static final int[][] CORNERS = {{0,3,2,1},{1,2,6,5},{5,6,7,4},{4,7,3,0},{3,7,6,2},{4,0,1,5}};
	private static final float[][] NORMALS = {{0,0,-1},{1,0,0},{0,0,1},{-1,0,0},{0,1,0},{0,-1,0}};
	/** Walking leg sets in the order they are looked for: four legs, either naming, then two legs. */
	private static final String[][] GAITS = {
			{"front_left", "hind_left", "front_right", "hind_right"},
			{"front_left", "back_left", "front_right", "back_right"},
			{"leg_left", "leg_right"}};
	/** Squirrel forearm bones and the front leg each bends against. */
	private static final Map<String, String> ELBOWS = Map.of("front_left_elbow", "front_left", "front_right_elbow", "front_right");
	private static final Set<String> RISES = Set.of("sit_to_stand", "lie_to_stand", "wake_to_stand");
	private static final Set<String> REST_ORIGINS = Set.of("sit_down", "lie_down", "sit_to_lie", "lie_to_sit", "fall_asleep", "wake_up");
	private static final Set<String> LOCOMOTION_PHASES = Set.of("idle", "walk");

	private static final float FULL_WALK_SPEED = 0.12F;
	private static final float STRIDE_REACH_RADIANS = (float) Math.toRadians(32D);
	private static final float WALK_REACH_RADIANS = (float) Math.toRadians(9D);
	private static final float STANCE_PORTION = 0.60F;
	private static final float SWING_LIFT_PER_LEG_HEIGHT = 0.04347826F;
	private static final float WALK_BODY_BOB_SCALE = 0.35F;
	/** A run stride is this many walk strides long. */
	private static final float RUN_STRIDE_SCALE = 1.5F;
	/** The walk clip may play at most this many times its authored speed. */
	private static final float MAXIMUM_PLAYBACK_RATE = 2.0F;
	private static final float CAPTURE_BLEND_SECONDS = 0.20F;
	/** Matches OtterRestCapture.RECOVERY_SECONDS: 12 ticks. */
	private static final float RECOVERY_SECONDS = 0.60F;
	private static final float OFFERING_BLEND_TICKS = 4F;
	private static final float MAXIMUM_HEAD_YAW = 75F;

	private record WalkingLeg(float pivotY, float soleY, float backZ, float frontZ, float phaseOffset) {
		float height() { return -soleY; }
		/** Horizontal ground sweep of the paw over one stride. */
		float sweep() { return 2F * height() * (float) Math.sin(STRIDE_REACH_RADIANS); }
		/** Lowest height of the leg cube after applying a pitch angle. */
		float lowestY(float angle) {
			float sine = (float) Math.sin(angle);
			return pivotY + soleY * (float) Math.cos(angle) - (sine >= 0F ? frontZ : backZ) * sine;
		}
		/** Pitch and lift of the leg at a point of the cycle (whole cycles, any non-negative value). */
		Step step(float cycles) {
			float phase = ((cycles % 1F) + phaseOffset) % 1F, centerZ = (backZ + frontZ) * 0.5F;
			float shoulderZ = centerZ * (float) Math.cos(STRIDE_REACH_RADIANS), halfSweep = sweep() * 0.5F, lift = 0F, z;
			if (phase < STANCE_PORTION) {
				// Stance: the paw moves back linearly over the ground.
				z = shoulderZ - halfSweep + sweep() * phase / STANCE_PORTION;
			} else {
				// Swing: a smooth return that leaves and lands at the stance speed, lifted by sin^2.
				float u = (phase - STANCE_PORTION) / (1F - STANCE_PORTION), smooth = u * u * (3F - 2F * u);
				float h = sweep() * (1F - STANCE_PORTION) / STANCE_PORTION;
				z = shoulderZ + halfSweep - sweep() * smooth + h * (2F * u * u * u - 3F * u * u + u);
				float arc = (float) Math.sin(Math.PI * u);
				lift = height() * SWING_LIFT_PER_LEG_HEIGHT * arc * arc;
			}
			float radius = (float) Math.hypot(height(), centerZ);
			float rawAngle = (float) (Math.atan2(centerZ, height()) - Math.asin(Math.clamp(z / radius, -1F, 1F)));
			return new Step(rawAngle * WALK_REACH_RADIANS / STRIDE_REACH_RADIANS, lift);
		}
	}
	private record Step(float angle, float lift) {}

	/** Bone offsets and rotations (degrees) of one pose, plus grounding and the squirrel tail curl. */
	private record Pose(Map<String, float[]> positions, Map<String, float[]> rotations, float supportWeight,
			boolean preventPenetration, float curl) {}

	private ApprovedAnimalAsset(String species, Reader reader) {
		this.species = species;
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
			// The parent key must be present; a JSON null marks a root bone.
			String parent = bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString();
			loaded.add(new Bone(bone.get("name").getAsString(), parent, vector(bone.getAsJsonArray("pivot")), vector(bone.getAsJsonArray("rotation")), List.copyOf(cubes)));
		}
		// A refit marks its rig "remodel": "rigid": remodelled geometry on rigid bones.
		rigidRemodel = root.has("remodel") && root.get("remodel").getAsString().equals("rigid");
		bones = List.copyOf(loaded); byName = new HashMap<>(); bones.forEach(b -> byName.put(b.name(), b));
		Map<String, Clip> animations = new HashMap<>();
		root.getAsJsonObject("clips").entrySet().forEach(e -> {
			JsonObject clipJson = e.getValue().getAsJsonObject(); Map<String, Channels> channels = new HashMap<>();
			// A missing position or rotation object gives a null track, which is sampled as zero.
			clipJson.getAsJsonObject("channels").entrySet().forEach(b -> { JsonObject ch = b.getValue().getAsJsonObject(); channels.put(b.getKey(), new Channels(track(ch.getAsJsonObject("position")), track(ch.getAsJsonObject("rotation")))); });
			animations.put(e.getKey(), new Clip(clipJson.get("duration").getAsFloat(), clipJson.get("loop").getAsBoolean(), Map.copyOf(channels)));
		});
		clips = Map.copyOf(animations);
		// The first complete leg set walks; each leg's cube with the lowest from-y is its foot,
		// and the legs are spread evenly over the cycle.
		String[] gait = Arrays.stream(GAITS).filter(names -> Arrays.stream(names).allMatch(byName::containsKey)).findFirst()
				.orElseThrow(() -> new IllegalStateException("Approved rig without walking legs"));
		Map<String, WalkingLeg> legs = new LinkedHashMap<>();
		for (int i = 0; i < gait.length; i++) {
			Bone leg = byName.get(gait[i]); Cube foot = leg.cubes().stream().min(Comparator.comparingDouble(c -> c.from()[1])).orElseThrow();
			legs.put(leg.name(), new WalkingLeg(leg.pivot()[1], foot.from()[1] - leg.pivot()[1], foot.from()[2] - leg.pivot()[2], foot.to()[2] - leg.pivot()[2], 0.30F + (float) i / gait.length));
		}
		walkingLegs = java.util.Collections.unmodifiableMap(legs);
		strideLeg = legs.get(gait[0]);
		// A walk clip that moves the legs itself is played as authored; otherwise the legs step
		// procedurally.
		Clip walk = clips.get("walk");
		authoredLocomotion = walk != null && walkingLegs.keySet().stream().anyMatch(leg -> walk.channels().containsKey(leg) && walk.channels().get(leg).rotation() != null);
		squirrelElbows = ELBOWS.keySet().stream().allMatch(byName::containsKey);
	}

	/**
	 * Loads the species' runtime rig from its approved derivative, then attaches the derivative's
	 * meshes and bone offsets and the leg grounding.
	 */
	public static ApprovedAnimalAsset loadRuntime(String species, String variant) {
		ApprovedAnimalAsset asset;
		try (Reader fitted = ApprovedMeshOverlay.runtimeRig(species, variant)) {
			if (fitted == null) throw new IOException("No approved runtime rig");
			asset = new ApprovedAnimalAsset(species, fitted);
		} catch (IOException | RuntimeException exception) {
			throw new IllegalStateException("Cannot load approved runtime rig " + species + "/" + variant, exception);
		}
		asset.overlay = ApprovedMeshOverlay.load(species, variant);
		Set<String> found = new HashSet<>();
		for (Bone bone : asset.bones) for (Cube cube : bone.cubes()) if (asset.overlay.mesh(cube.name(), bone.name(), cube.origin(), cube.rotation()) != null) found.add(cube.name());
		// Every overlay mesh must land on a cube of this rig, and every bone offset on a bone.
		if (!found.equals(asset.overlay.names())) throw new IllegalStateException("Unattached approved derivative");
		if (!asset.byName.keySet().containsAll(asset.overlay.offsetNames())) throw new IllegalStateException("Unattached approved bone offset");
		asset.poseGrounding = PoseGrounding.forApproved(asset, asset.overlay);
		return asset;
	}

	/** The squirrel rig bends its forelegs at elbows, so it keeps its own cadence. */
	public boolean usesApprovedSquirrelElbows() { return squirrelElbows; }
	/** The walk clip moves the legs itself instead of the procedural step. */
	public boolean usesAuthoredLocomotion() { return authoredLocomotion; }
	/** The rig is a refit: remodelled geometry on rigid bones, with the bounded land gait. */
	public boolean usesRigidRemodel() { return rigidRemodel; }

	/** Walk cycles per second the ground gait may reach: the walk clip at twice its speed. */
	public float maximumGroundCadence() { return MAXIMUM_PLAYBACK_RATE / clips.get("walk").duration(); }

	/** Seconds over which a phase blends in from the previous one: longer around rests. */
	public float transitionBlendSeconds(String phase, String previous) {
		return rest(phase) || rest(previous) ? 0.30F : 0.20F;
	}

	/** Stride length derived from the first walking leg's sweep. */
	public float walkStrideBlocks() { return strideLeg.sweep() / 9.6F; }

	/** Stride while the paws keep ground contact, lengthening toward the run stride. */
	public float contactStrideBlocks(float runWeight) {
		return walkStrideBlocks() * (1F + (RUN_STRIDE_SCALE - 1F) * Math.clamp(runWeight, 0F, 1F));
	}

	/**
	 * Walking distance as walk-clip time: one stride plays one walk clip. Babies cover a cycle
	 * over three times the distance of adults. Speeds above the full walk blend toward run when
	 * the rig has a run clip.
	 */
	public Locomotion locomotion(float positionDelta, float speed, float idleSeconds, boolean baby) {
		float distance = Math.max(0F, positionDelta) / (baby ? 12F : 4F);
		float run = clips.containsKey("run") ? Locomotion.ease((speed - FULL_WALK_SPEED) / FULL_WALK_SPEED) : 0F;
		return new Locomotion(idleSeconds, distance / contactStrideBlocks(run) * clips.get("walk").duration(),
				Locomotion.ease(speed / FULL_WALK_SPEED), run, species.equals("raccoon"));
	}

	private static Track track(JsonObject o) {
		if (o == null) return null; float[] times = vector(o.getAsJsonArray("times")); float[][] values = new float[times.length][];
		for (int i = 0; i < times.length; i++) values[i] = vector(o.getAsJsonArray("values").get(i).getAsJsonArray());
		return new Track(times, values);
	}
	private static float[] vector(JsonArray a) { float[] v = new float[a.size()]; for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat(); return v; }
	private static float[] mix(float[] a, float[] b, float amount) { return new float[]{a[0] + (b[0]-a[0])*amount, a[1] + (b[1]-a[1])*amount, a[2] + (b[2]-a[2])*amount}; }
	private static float[] sample(Clip clip, String bone, boolean rotation, float seconds) {
		// Bones without a channel or track get a zero offset.
		Channels channels = clip.channels().get(bone); if (channels == null) return new float[3];
		Track track = rotation ? channels.rotation() : channels.position();
		return track == null ? new float[3] : track.sample(clip.normalize(seconds));
	}
	private static boolean rest(String phase) {
		return RISES.contains(phase) || REST_ORIGINS.contains(phase) || Set.of("sitting", "lying", "sleep").contains(phase);
	}

	/** Walk (vertical body bob reduced), blended toward run by the run weight. */
	private float[] sampleGait(String bone, boolean rotation, Locomotion locomotion) {
		Clip walk = clips.get("walk");
		float[] pose = sample(walk, bone, rotation, locomotion.walkSeconds());
		if (bone.equals("body") && !rotation) pose[1] *= WALK_BODY_BOB_SCALE;
		Clip run = clips.get("run");
		if (run != null && locomotion.runWeight() > 0F) {
			pose = mix(pose, sample(run, bone, rotation, locomotion.walkSeconds() / walk.duration() * run.duration()), locomotion.runWeight());
		}
		return pose;
	}

	/** Idle and walk with locomotion are driven by the gait; every other phase samples its clip. */
	private float[] samplePose(String phase, Clip clip, String bone, boolean rotation, float seconds, Locomotion locomotion) {
		if (locomotion == null || !LOCOMOTION_PHASES.contains(phase) || !clips.containsKey("walk")) return sample(clip, bone, rotation, seconds);
		Clip idleClip = clips.get("idle");
		float[] idle = sample(idleClip, bone, rotation, locomotion.idleSeconds());
		float[] walk = sampleGait(bone, rotation, locomotion);
		boolean procedural = !authoredLocomotion || locomotion.raccoonContact();
		float cycles = Math.max(0F, locomotion.walkSeconds()) / clips.get("walk").duration();
		float weight = locomotion.walkWeight();
		WalkingLeg leg = procedural ? walkingLegs.get(bone) : null;
		if (leg == null) {
			String elbowOf = squirrelElbows ? ELBOWS.get(bone) : null;
			// An elbow bends against its leg's pitch so the forepaw stays level through the stride.
			if (procedural && rotation && elbowOf != null) walk[0] = -(float) Math.toDegrees(walkingLegs.get(elbowOf).step(cycles).angle());
			// Limbs follow the walk weight, the rest of the body the posture weight.
			boolean limb = walkingLegs.containsKey(bone) || elbowOf != null;
			return mix(idle, walk, limb ? weight : locomotion.postureWeight());
		}
		Step step = leg.step(cycles);
		if (rotation) {
			// Only leg pitch is procedural, converted from radians; yaw and roll stay authored.
			walk[0] = (float) Math.toDegrees(step.angle());
			return mix(idle, walk, weight);
		}
		walk[2] = 0F;
		float[] position = mix(idle, walk, weight);
		float idleAngle = (float) Math.toRadians(sample(idleClip, bone, true, locomotion.idleSeconds())[0]);
		float angle = idleAngle + (step.angle() - idleAngle) * weight;
		// The legs hang from the body: cancel its blended height and place the lowest point of
		// the leg at the clearance (idle sole height at weight 0, the swing lift at weight 1).
		float idleBodyY = sample(idleClip, "body", false, locomotion.idleSeconds())[1];
		float walkBodyY = sampleGait("body", false, locomotion)[1];
		float bodyY = idleBodyY + (walkBodyY - idleBodyY) * locomotion.postureWeight();
		float idleSoleY = idleBodyY + idle[1] + leg.lowestY(idleAngle);
		float clearance = idleSoleY + (step.lift() - idleSoleY) * weight;
		position[1] = clearance - bodyY - leg.lowestY(angle);
		return position;
	}

	/**
	 * A phase's sample. A rise that interrupted a rest transition starts from the pose that
	 * transition had reached: the difference to the rise's first frame fades out over the rise.
	 */
	private float[] phasePose(String phase, Clip clip, String bone, boolean rotation, float seconds, Locomotion locomotion, RestOrigin origin) {
		float[] value = samplePose(phase, clip, bone, rotation, seconds, locomotion);
		if (origin == null || !RISES.contains(phase) || !REST_ORIGINS.contains(origin.phase()) || !clips.containsKey(origin.phase())) return value;
		float[] from = sample(clips.get(origin.phase()), bone, rotation, origin.seconds()), start = sample(clip, bone, rotation, 0F);
		float keep = 1F - Locomotion.ease(seconds / clip.duration());
		for (int i = 0; i < 3; i++) value[i] += (from[i] - start[i]) * keep;
		return value;
	}

	private Pose pose(String phase, float seconds, String previous, float previousSeconds, float blend,
			Locomotion locomotion, RestOrigin origin) {
		// An unknown phase falls back to idle, and an unknown previous to the current clip.
		Clip clip = clips.getOrDefault(phase, clips.get("idle")), old = clips.getOrDefault(previous, clip);
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		for (Bone bone : bones) {
			float[] pos = phasePose(phase, clip, bone.name(), false, seconds, locomotion, origin);
			float[] rot = phasePose(phase, clip, bone.name(), true, seconds, locomotion, origin);
			// blend is the weight of the current phase; at 1 or above the previous phase is not sampled.
			if (blend < 1F) {
				pos = mix(phasePose(previous, old, bone.name(), false, previousSeconds, locomotion, origin), pos, blend);
				rot = mix(phasePose(previous, old, bone.name(), true, previousSeconds, locomotion, origin), rot, blend);
			}
			positions.put(bone.name(), pos); rotations.put(bone.name(), rot);
		}
		// The support weight is 0 without grounding or locomotion. The squirrel tail curls as
		// the running posture lifts.
		float weight = poseGrounding == null || locomotion == null ? 0F : poseGrounding.weight(phase, seconds, previous, previousSeconds, blend);
		float curl = locomotion == null ? 0F : 1F - Math.clamp(locomotion.postureWeight(), 0F, 1F);
		// Runtime-fitted geometry always keeps its legs out of the ground.
		return new Pose(positions, rotations, weight, true, curl);
	}

	private Pose capture(PoseCapture capture, Locomotion locomotion) {
		return pose(capture.phase(), capture.seconds(), capture.previous(), capture.previousSeconds(), capture.blend(), locomotion, null);
	}

	private static Pose blendPose(Pose from, Pose to, float amount) {
		float t = Math.clamp(amount, 0F, 1F);
		if (t <= 0F) return from;
		if (t >= 1F) return to;
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		for (String bone : to.positions().keySet()) {
			positions.put(bone, mix(from.positions().get(bone), to.positions().get(bone), t));
			rotations.put(bone, mix(from.rotations().get(bone), to.rotations().get(bone), t));
		}
		return new Pose(positions, rotations, from.supportWeight() + (to.supportWeight() - from.supportWeight()) * t,
				from.preventPenetration() || to.preventPenetration(), from.curl() + (to.curl() - from.curl()) * t);
	}

	/** Blends every bone toward a clip sampled at seconds; a missing clip or no weight changes nothing. */
	private Pose layer(Pose pose, Clip clip, float seconds, float weight) {
		if (clip == null || !(weight > 0F)) return pose;
		float t = Math.min(weight, 1F);
		Map<String, float[]> positions = new HashMap<>(), rotations = new HashMap<>();
		for (Bone bone : bones) {
			positions.put(bone.name(), mix(pose.positions().get(bone.name()), sample(clip, bone.name(), false, seconds), t));
			rotations.put(bone.name(), mix(pose.rotations().get(bone.name()), sample(clip, bone.name(), true, seconds), t));
		}
		return new Pose(positions, rotations, pose.supportWeight(), pose.preventPenetration(), pose.curl());
	}

	/**
	 * The posed vertices of one frame. Layers, in order: the phase blend with gait and rest
	 * origin, the otter/skunk rise and exit captures, water (swim, then back float), the raccoon
	 * offering clip with its head turn, the duck activity clip and the duck flight pose.
	 */
	public Frame frame(String phase, float seconds, String previous, float previousSeconds, float blend,
			Locomotion locomotion, Offering offering, RestOrigin origin, WaterPose water, OtterRestPose rest,
			ActivityPose activity, FlightPose flight) {
		Pose pose = pose(phase, seconds, previous, previousSeconds, blend, locomotion, origin);
		if (rest.rise() != null && RISES.contains(phase)) {
			pose = blendPose(capture(rest.rise(), rest.riseLocomotion()), pose, Locomotion.ease(rest.recoverySeconds() / CAPTURE_BLEND_SECONDS));
		}
		if (rest.exit() != null && LOCOMOTION_PHASES.contains(phase)) {
			pose = blendPose(capture(rest.exit(), rest.exitLocomotion()), pose, Locomotion.ease(rest.recoverySeconds() / RECOVERY_SECONDS));
		}
		if (water.weight() > 0F) {
			pose = layer(pose, clips.get("swim"), water.seconds(), water.weight());
			pose = layer(pose, clips.get("back_float"), water.seconds(), water.backWeight());
			// Floating legs are not pulled to the ground.
			pose = new Pose(pose.positions(), pose.rotations(), pose.supportWeight() * (1F - Math.min(water.weight(), 1F)), false, pose.curl());
		}
		if (!offering.phase().equals(Offering.NONE.phase())) {
			pose = layer(pose, clips.get("offer_" + offering.phase().toLowerCase(Locale.ROOT)), offering.ticks() / 20F,
					Locomotion.ease(offering.ticks() / OFFERING_BLEND_TICKS));
			float[] head = pose.rotations().get("head");
			// The head turns toward where the raccoon looks, within a comfortable reach.
			if (head != null) head[1] += Math.clamp(offering.headYaw(), -MAXIMUM_HEAD_YAW, MAXIMUM_HEAD_YAW);
		}
		pose = layer(pose, clips.get(activity.clip()), activity.seconds(), activity.weight());
		if (flight.weight() > 0F) {
			float t = Math.min(flight.weight(), 1F);
			Map<String, float[]> positions = new HashMap<>(pose.positions()), rotations = new HashMap<>(pose.rotations());
			flight.transforms().forEach((bone, f) -> {
				if (!positions.containsKey(bone)) return;
				positions.put(bone, mix(positions.get(bone), new float[]{f.x(), f.y(), f.z()}, t));
				rotations.put(bone, mix(rotations.get(bone), new float[]{f.pitch(), f.yaw(), f.roll()}, t));
			});
			pose = flight.airborne() ? new Pose(positions, rotations, 0F, false, pose.curl())
					: new Pose(positions, rotations, pose.supportWeight(), pose.preventPenetration(), pose.curl());
		}
		return build(pose);
	}

	/** Vertices of a phase blend without gait or other layers. */
	public List<Vertex> vertices(String phase, float seconds, String previous, float previousSeconds, float blend) {
		return build(pose(phase, seconds, previous, previousSeconds, blend, null, null)).vertices();
	}

	private static Matrix4f rotate(Matrix4f matrix, float[] degrees) {
		final float R = 0.017453292F;
		// JOML post-multiplies, so vertices get X first, then Y, then Z.
		return matrix.rotateZ(degrees[2]*R).rotateY(degrees[1]*R).rotateX(degrees[0]*R);
	}

	/**
	 * Emits, bone by bone and cube by cube, either the overlay mesh's corners (the squirrel plume
	 * deformed by the tail curl) or four corners per face of the cube. The item anchor is the
	 * "item" bone's pivot, else the head's.
	 */
	private Frame build(Pose pose) {
		Map<String, Matrix4f> transforms = new HashMap<>();
		List<Vertex> result = new ArrayList<>();
		Vector3f anchor = new Vector3f();
		String anchorBone = byName.containsKey("item") ? "item" : "head";
		// Child joints are measured where they are drawn: their animated offset plus the
		// derivative's bone offset.
		PoseGrounding.Sampler groundingSampler = (bone, rotation) -> {
			float[] value = (rotation ? pose.rotations() : pose.positions()).get(bone).clone();
			if (!rotation) { float[] offset = overlay.boneOffset(bone); for (int i = 0; i < 3; i++) value[i] += offset[i]; }
			return value;
		};
		for (Bone bone : bones) {
			float[] pos = pose.positions().get(bone.name()), rot = pose.rotations().get(bone.name());
			float[] parentPivot = bone.parent() == null ? new float[3] : byName.get(bone.parent()).pivot();
			Matrix4f matrix = bone.parent() == null ? new Matrix4f() : new Matrix4f(transforms.get(bone.parent()));
			matrix.translate(bone.pivot()[0] - parentPivot[0] + pos[0], bone.pivot()[1] - parentPivot[1] + pos[1], bone.pivot()[2] - parentPivot[2] + pos[2]);
			overlay.applyBoneOffset(bone.name(), matrix);
			rotate(matrix, new float[]{bone.rotation()[0] + rot[0], bone.rotation()[1] + rot[1], bone.rotation()[2] + rot[2]});
			// Ground supported legs, otherwise only keep them from sinking below the ground.
			if (pose.supportWeight() > 0F) poseGrounding.groundLeg(bone.name(), matrix, pose.supportWeight(), groundingSampler);
			else if (pose.preventPenetration() && poseGrounding != null) poseGrounding.preventLegPenetration(bone.name(), matrix, groundingSampler);
			transforms.put(bone.name(), matrix);
			if (bone.name().equals(anchorBone)) matrix.transformPosition(new Vector3f(), anchor).div(16F);

			for (Cube cube : bone.cubes()) {
				// The cube rotates about its own origin.
				Matrix4f local = new Matrix4f(matrix).translate(cube.origin()[0]-bone.pivot()[0], cube.origin()[1]-bone.pivot()[1], cube.origin()[2]-bone.pivot()[2]);
				rotate(local, cube.rotation());
				local.translate(-cube.origin()[0], -cube.origin()[1], -cube.origin()[2]);
				ApprovedMeshOverlay.Mesh replacement = overlay.mesh(cube.name(), bone.name(), cube.origin(), cube.rotation());
				if (replacement != null) {
					if (replacement.curl() != null) { SquirrelTailDeformer.append(result, replacement, local, bone.pivot(), pose.curl()); continue; }
					for (ApprovedMeshOverlay.Corner corner : replacement.corners()) {
						ApprovedMeshOverlay.Corner v = ApprovedMeshOverlay.transform(corner, local);
						result.add(new Vertex(v.x(), v.y(), v.z(), v.u(), v.v(), v.nx(), v.ny(), v.nz()));
					}
					continue;
				}
				float x=cube.from()[0], y=cube.from()[1], z=cube.from()[2], X=cube.to()[0], Y=cube.to()[1], Z=cube.to()[2];
				float[][] corners = {{x,y,z},{X,y,z},{X,Y,z},{x,Y,z},{x,y,Z},{X,y,Z},{X,Y,Z},{x,Y,Z}};
				for (int f = 0; f < FACES.length; f++) {
					float[] uv = cube.faces().get(FACES[f]); if (uv == null) continue;
					// Face uv holds u0, v0, u1, v1; the four pairs follow the corner order in CORNERS.
					float[][] uvs = {{uv[0],uv[3]},{uv[0],uv[1]},{uv[2],uv[1]},{uv[2],uv[3]}};
					Vector3f normal = local.transformDirection(new Vector3f(NORMALS[f])).normalize();
					for (int k = 0; k < 4; k++) {
						Vector3f v = local.transformPosition(new Vector3f(corners[CORNERS[f][k]]));
						// Model units are divided by 16 to get blocks, and UVs by the texture size.
						result.add(new Vertex(v.x/16F, v.y/16F, v.z/16F, uvs[k][0]/textureWidth, uvs[k][1]/textureHeight, normal.x, normal.y, normal.z));
					}
				}
			}
		}
		return new Frame(List.copyOf(result), anchor);
	}
}
