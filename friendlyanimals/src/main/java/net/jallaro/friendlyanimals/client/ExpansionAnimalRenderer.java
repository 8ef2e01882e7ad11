/*
 * Draws one species' animals from posed vertex lists. Each frame, extractRenderState picks a clip
 * and a time in seconds from the entity's state, gets posed vertices from the clip asset for the
 * entity's age, and cross-fades from the previously shown vertices for four ticks after each clip
 * change. submit then emits those vertices in order, turned to the body yaw. Owls use their own
 * pose clips and per-frame textures, while other species map their behaviour phase to a clip
 * through clip.
 */
package net.jallaro.friendlyanimals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class ExpansionAnimalRenderer extends EntityRenderer<FriendlyAnimal, ExpansionAnimalRenderer.State> {
    public static final class State extends EntityRenderState {
        float yaw;
        Identifier texture;
        List<ApprovedAnimalAsset.Vertex> vertices = List.of();
    }

    private final AnimalSpecies species;
    /**
     * Filled in the constructor with one asset per age; owls fill owls and other species fill
     * nativeModels.
     */
    private final Map<String, NativeMeshClips> nativeModels = new HashMap<>();
    private final Map<String, OwlAnimationAsset> owls = new HashMap<>();
    /**
     * Per-entity cross-fade state, held weakly so entries go away once an entity is no longer
     * referenced.
     */
    private final Map<FriendlyAnimal, Blend> blends = new WeakHashMap<>();

    private static final class Blend {
        String clip = "";
        double start;
        List<ApprovedAnimalAsset.Vertex> previous = List.of();
        List<ApprovedAnimalAsset.Vertex> last = List.of();
    }

    public ExpansionAnimalRenderer(EntityRendererProvider.Context ctx, AnimalSpecies species) {
        super(ctx);
        this.species = species;
        this.shadowRadius = species == AnimalSpecies.SEAL ? 0.6F : 0.35F;
        for (String age : List.of("adult", "baby")) {
            if (species == AnimalSpecies.OWL) {
                owls.put(age, new OwlAnimationAsset(age));
            } else {
                nativeModels.put(age, new NativeMeshClips(species.id(), age));
            }
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(FriendlyAnimal entity, float partialTick) {
        // Animated poses can reach past the entity's own bounding box.
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(1.8, 0.6, 1.8);
    }

    @Override
    protected boolean shouldShowName(FriendlyAnimal entity, double distanceSquared) {
        return super.shouldShowName(entity, distanceSquared)
                && AnimalNameVisibility.allows(entity, distanceSquared);
    }

    @Override
    public void extractRenderState(FriendlyAnimal entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        String age = entity.isBaby() ? "baby" : "adult";
        // Frame time in ticks including the partial tick; ticks since the phase began divided by
        // 20 give seconds.
        double frameTime = (double) entity.level().getGameTime() + partialTick;
        state.yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        String phase = entity.getPhase().animationName();
        float time = (float) Math.max(0.0,
                (frameTime - entity.getPhaseStartTick()) / 20.0);
        String clip;
        List<ApprovedAnimalAsset.Vertex> source;
        if (species == AnimalSpecies.OWL) {
            // The owl plays its own pose clip and picks its texture per frame.
            clip = entity.owlPose();
            OwlAnimationAsset model = owls.get(age);
            time = (float) Math.max(0.0,
                    (frameTime - entity.owlPoseStartedAt()) / 20.0);
            source = model.geometry.vertices(clip, time, clip, time, 1.0F);
            state.texture = model.texture(clip, time);
        } else {
            clip = clip(species, phase, entity.isInWater());
            NativeMeshClips model = nativeModels.get(age);
            // wake_to_stand plays wake_up for 1.3 seconds and then stand_up from its start, e.g.
            // 2.0 s into the phase shows stand_up at 0.7 s.
            if (species == AnimalSpecies.OPOSSUM && phase.equals("wake_to_stand")) {
                if (time < 1.3F) clip = "wake_up";
                else {
                    clip = "stand_up";
                    time -= 1.3F;
                }
            }
            if (entity.isInWater()) {
                // Loops on the game clock every 12000 ticks, which is 600 seconds, whatever the
                // phase start.
                time = (float) (frameTime % 12000.0 / 20.0);
            }
            source = model.vertices(clip, time);
            state.texture = Identifier.fromNamespaceAndPath("friendlyanimals",
                    "textures/entity/" + age + '_' + species.id() + ".png");
        }

        Blend blend = blends.computeIfAbsent(entity, ignored -> new Blend());
        String key = age + ':' + clip;
        // The first frame for an entity always counts as a change because clip starts empty;
        // previous is then empty, so nothing blends.
        if (!blend.clip.equals(key)) {
            // Fades from whatever was shown last, even a half-finished blend, so quick clip
            // switches do not jump.
            blend.previous = blend.last;
            blend.start = frameTime;
            blend.clip = key;
        }
        float mix = (float) Math.clamp((frameTime - blend.start) / 4.0, 0.0, 1.0);
        // Smoothstep easing: one tick in gives 0.25, eased to 0.15625, and two ticks give 0.5.
        mix = mix * mix * (3.0F - 2.0F * mix);
        List<ApprovedAnimalAsset.Vertex> vertices = source;
        // With differing vertex counts the new pose appears at once.
        if (mix < 1.0F && blend.previous.size() == source.size()) {
            ArrayList<ApprovedAnimalAsset.Vertex> transition = new ArrayList<>(source.size());
            for (int i = 0; i < source.size(); i++) {
                ApprovedAnimalAsset.Vertex previous = blend.previous.get(i);
                ApprovedAnimalAsset.Vertex current = source.get(i);
                float nx = Mth.lerp(mix, previous.nx(), current.nx());
                float ny = Mth.lerp(mix, previous.ny(), current.ny());
                float nz = Mth.lerp(mix, previous.nz(), current.nz());
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A near-zero blended normal gets y set to 1 and is divided by one, so it points
                // essentially straight up.
                if (length < 1.0e-6) {
                    ny = 1.0F;
                    length = 1.0F;
                }
                transition.add(new ApprovedAnimalAsset.Vertex(
                        Mth.lerp(mix, previous.x(), current.x()),
                        Mth.lerp(mix, previous.y(), current.y()),
                        Mth.lerp(mix, previous.z(), current.z()),
                        current.u(), current.v(), nx / length, ny / length, nz / length));
            }
            vertices = transition;
        }
        blend.last = vertices;
        state.vertices = vertices;
    }

    /**
     * Seals always swim in water and use their own clip names. For other species, water does not
     * change the clip, and fall_asleep and lying both play rest.
     */
    public static String clip(AnimalSpecies species, String phase, boolean inWater) {
        if (species == AnimalSpecies.SEAL) {
            if (inWater) return "swim";
            return switch (phase) {
                case "walk" -> "land";
                case "fall_asleep" -> "settle_sleep";
                case "sleep" -> "sleep";
                case "wake_to_stand" -> "wake";
                default -> "idle";
            };
        }
        return switch (phase) {
            case "lying", "fall_asleep" -> "rest";
            case "lie_to_stand", "wake_to_stand" -> "stand_up";
            case "lie_down", "sleep", "wake_up", "walk" -> phase;
            default -> "idle";
        };
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        if (state.isInvisible) return;
        poseStack.pushPose();
        // A yaw of 0 turns the model 180 degrees about y, and a yaw of 90 turns it 90 degrees.
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F - state.yaw));
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(state.texture), (pose, output) -> {
            // Vertices go out in list order with white colour, no overlay and the entity's light,
            // so the four-corner grouping from the mesh data must survive every step above.
            for (ApprovedAnimalAsset.Vertex vertex : state.vertices) {
                output.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                        .setColor(255, 255, 255, 255)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(state.lightCoords)
                        .setNormal(pose, vertex.nx(), vertex.ny(), vertex.nz());
            }
        });
        poseStack.popPose();
    }
}
