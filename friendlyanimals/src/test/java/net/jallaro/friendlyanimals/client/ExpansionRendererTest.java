/*
 * Checks ExpansionAnimalRenderer frames against the stored clips. It covers an owl's eye texture
 * as it goes from resting to sleeping on leaves, a seal's cross-fade from its land pose into the
 * swim clip, and an opossum settling into its lie-down clip. NativeMeshClips samples a clip's
 * vertices at a time in seconds, and the drawn heights are compared with those samples vertex by
 * vertex.
 */
package net.jallaro.friendlyanimals.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.entity.AnimalPhase;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** ExpansionAnimalRenderer plays the owl clip with its eye texture and the seal and opossum vertex clips, cross-fading between clips. */
class ExpansionRendererTest {
    @Test
    void anOwlAsleepOnATreeShowsTheClosedEyeTexture() {
        ServerLevel level = TestGame.level();
        // Places a column of three leaves at x 0, z 0, from y 64 to 66, and the owl is spawned on
        // top at 67.
        TestGame.fill(level, Blocks.OAK_LEAVES.defaultBlockState(), 0, 64, 0, 0, 66, 0);
        FriendlyAnimal owl = TestGame.spawn(level, FriendlyAnimals.OWL.get(), 0.5, 67, 0.5);
        // Five ticks reach the resting pose with open eyes; forty more bring sleep and the
        // closed-eye texture.
        TestGame.tick(level, 5);
        assertEquals("rest", owl.owlPose());
        assertEquals("textures/entity/adult_owl.png", Drawing.mesh(owl).renderType().texture().getPath());
        TestGame.tick(level, 40);
        assertEquals("sleep", owl.owlPose());
        assertEquals("textures/entity/adult_owl_closed.png", Drawing.mesh(owl).renderType().texture().getPath());
    }

    @Test
    void aSealMovedIntoWaterCrossFadesFromItsLandPoseIntoItsSwimClip() {
        ServerLevel level = TestGame.level();
        // Makes a 9 by 9 pool, two blocks deep, around the origin. The seal starts on dry grass at
        // x 10.5, outside it.
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), -4, 64, -4, 4, 65, 4);
        FriendlyAnimal seal = TestGame.spawn(level, FriendlyAnimals.SEAL.get(), 10.5, 64, 0.5);
        NativeMeshClips clips = new NativeMeshClips("seal", "adult");
        TestGame.tick(level, 1);
        List<SubmitNodeStorage.SubmittedVertex> land = Drawing.mesh(seal).vertices();

        // The seal is moved straight into the pool rather than walked there, so the clip change
        // happens on one known tick.
        seal.snapTo(0.5, 64.2, 0.5, seal.getYRot(), 0.0F);
        TestGame.tick(level, 1);
        assertTrue(seal.isInWater());
        // The frame the clip changes still shows the last drawn pose.
        List<SubmitNodeStorage.SubmittedVertex> changed = Drawing.mesh(seal).vertices();
        TestGame.tick(level, 1);
        List<SubmitNodeStorage.SubmittedVertex> blended = Drawing.mesh(seal).vertices();
        // In water the clip clock runs on game time: the swim clip at gameTime / 20 seconds.
        List<ApprovedAnimalAsset.Vertex> swim = clips.vertices("swim", level.getGameTime() / 20.0F);
        TestGame.tick(level, 4);
        List<SubmitNodeStorage.SubmittedVertex> swimming = Drawing.mesh(seal).vertices();
        List<ApprovedAnimalAsset.Vertex> swimLater = clips.vertices("swim", level.getGameTime() / 20.0F);

        // The drawn mesh must have as many vertices as the clip, so index i pairs the same vertex
        // in both.
        assertEquals(clips.count, land.size());
        // One tick into the 4-tick smoothstep blend: 0.25 eases to 0.15625. Heights do not depend
        // on the body yaw, so they compare directly with the clip.
        float mix = 0.15625F;
        for (int i = 0; i < land.size(); i++) {
            assertEquals(land.get(i).y(), changed.get(i).y(), 1.0E-6F);
            assertEquals(land.get(i).y() + mix * (swim.get(i).y() - land.get(i).y()), blended.get(i).y(), 1.0E-5F, "vertex " + i);
            assertEquals(swimLater.get(i).y(), swimming.get(i).y(), 1.0E-5F, "vertex " + i);
        }
        // These two checks stop the test passing trivially: the blend must have moved vertex 0,
        // and the swim clip must change between the two sample times.
        assertTrue(Math.abs(blended.get(0).y() - land.get(0).y()) > 0.005F, "the blend has left the land pose");
        assertNotEquals(swim.get(0).y(), swimLater.get(0).y(), "the swim clip moves");
    }

    @Test
    void anOpossumLyingDownPlaysItsLieDownClip() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal opossum = TestGame.spawn(level, FriendlyAnimals.OPOSSUM.get(), 0.5, 64, 0.5);
        ServerPlayer player = TestGame.player(level, 2.5, 64, 0.5);
        NativeMeshClips clips = new NativeMeshClips("opossum", "adult");
        // The standing height is the mean vertex y after two settling ticks.
        TestGame.tick(level, 2);
        double standing = Drawing.mesh(opossum).vertices().stream().mapToDouble(SubmitNodeStorage.SubmittedVertex::y).average().orElseThrow();

        player.setShiftKeyDown(true);
        player.interactOn(opossum, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertEquals(AnimalPhase.LIE_DOWN, opossum.getPhase());
        // The renderer sees the new clip on the next frame and cross-fades for 4 ticks from there.
        Drawing.mesh(opossum);
        // Thirty ticks is well past the 4-tick fade, so the frame is the clip alone. Unlike the
        // seal's swim clip, lie_down is sampled at the seconds since the phase began.
        TestGame.tick(level, 30);
        List<SubmitNodeStorage.SubmittedVertex> drawn = Drawing.mesh(opossum).vertices();
        List<ApprovedAnimalAsset.Vertex> lieDown = clips.vertices("lie_down",
                (level.getGameTime() - opossum.getPhaseStartTick()) / 20.0F);
        for (int i = 0; i < drawn.size(); i++) assertEquals(lieDown.get(i).y(), drawn.get(i).y(), 1.0E-5F, "vertex " + i);
        double lying = drawn.stream().mapToDouble(SubmitNodeStorage.SubmittedVertex::y).average().orElseThrow();
        // The lying pose's mean height must be more than 0.02 below the standing one.
        assertTrue(lying < standing - 0.02, lying + " < " + standing);
    }
}
