/*
 * Checks the capybara's drawn mesh while it walks and while it sits down after a sneak-click.
 * Frames are sampled with Drawing.mesh between server ticks, and vertex positions are compared
 * across those frames.
 */
package net.jallaro.friendlyanimals.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.CapybaraPhase;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** CapybaraRenderer draws the capybara rig, walking and moving through phase transitions. */
class CapybaraRendererTest {
    /**
     * Takes the mean y of all vertices as a single measure of how high the pose sits. orElseThrow
     * fails on an empty mesh.
     */
    private static double meanHeight(List<SubmitNodeStorage.SubmittedVertex> vertices) {
        return vertices.stream().mapToDouble(SubmitNodeStorage.SubmittedVertex::y).average().orElseThrow();
    }

    @Test
    void aWalkingCapybarasLegsSwing() {
        ServerLevel level = TestGame.level();
        Capybara capybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 0.5, 64, -10.5);
        // The pose before moving marks the feet as the vertices below 0.001. Their indices are
        // assumed to match the same vertices in later frames.
        List<SubmitNodeStorage.SubmittedVertex> standing = Drawing.mesh(capybara).vertices();
        capybara.getNavigation().moveTo(0.5, 64, 10.5, 1.0);
        TestGame.tick(level, 6);
        List<SubmitNodeStorage.SubmittedVertex> first = Drawing.mesh(capybara).vertices();
        float swing = 0;
        for (int tick = 0; tick < 12; tick++) {
            TestGame.tick(level, 1);
            assertEquals(CapybaraPhase.WALK, capybara.getPhase());
            SubmitNodeStorage.CustomGeometrySubmit walking = Drawing.mesh(capybara);
            // Each walking frame must also use a texture from the shaded capybara folder.
            assertTrue(walking.renderType().texture().getPath().startsWith("textures/entity/capybara_shaded/"));
            for (int i = 0; i < standing.size(); i++) {
                if (standing.get(i).y() < 0.001F) swing = Math.max(swing, Math.abs(walking.vertices().get(i).z() - first.get(i).z()));
            }
        }
        assertTrue(swing > 0.05F, "walking feet swing by " + swing);
    }

    @Test
    void sittingDownBlendsFromTheStandingPoseIntoTheSittingOne() {
        ServerLevel level = TestGame.level();
        Capybara capybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 0.5, 64, 0.5);
        ServerPlayer player = TestGame.player(level, 2.5, 64, 0.5);
        // Two ticks let the capybara settle before the standing height is taken.
        TestGame.tick(level, 2);
        double standing = meanHeight(Drawing.mesh(capybara).vertices());

        // A sneak-click with an empty hand sits the capybara down.
        player.setShiftKeyDown(true);
        player.interactOn(capybara, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertEquals(CapybaraPhase.SIT_DOWN, capybara.getPhase());
        // Sampled right after the click and before any tick, so it should still match the standing
        // height.
        double start = meanHeight(Drawing.mesh(capybara).vertices());
        // A sample 15 ticks in falls mid-transition. 20 more ticks, 35 in all, end in SITTING. The
        // heights must fall strictly from start to halfway to sitting, and sitting must be at
        // least 0.03 below standing.
        TestGame.tick(level, 15);
        double halfway = meanHeight(Drawing.mesh(capybara).vertices());
        TestGame.tick(level, 20);
        assertEquals(CapybaraPhase.SITTING, capybara.getPhase());
        double sitting = meanHeight(Drawing.mesh(capybara).vertices());

        assertEquals(standing, start, 0.01, "the transition starts from the standing pose");
        assertTrue(sitting < standing - 0.03, "sitting " + sitting + " is lower than standing " + standing);
        assertTrue(halfway < start && halfway > sitting, start + " > " + halfway + " > " + sitting);
    }
}
