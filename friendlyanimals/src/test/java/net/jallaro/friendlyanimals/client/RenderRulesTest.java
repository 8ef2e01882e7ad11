/*
 * Checks three client rendering results through the Drawing helper and the renderers it returns:
 * whether a raccoon's name tag is drawn, what shadow radius each species and its baby get, and
 * whether a renderer keeps an animal whose box lies just outside a narrow orthographic view. Every
 * test spawns into the shared level from TestGame, each animal at its own coordinates. The reload
 * helper saves an entity, lets the test edit the saved tag and loads it back, so flags such as
 * CustomNameVisible and Appearance are set the way a saved world sets them.
 */
package net.jallaro.friendlyanimals.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The name tag rule (AnimalNameVisibility), shadow radius and culling boxes (RefitVisualBounds). */
class RenderRulesTest {
    /** Saves the entity, edits the saved tag and loads it back, as a world reload would. */
    private static void reload(Entity entity, java.util.function.Consumer<CompoundTag> edit) {
        // The output carries the level's registry access so registry-backed data can be written;
        // problems found while saving are discarded.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.level().registryAccess());
        entity.saveWithoutId(output);
        CompoundTag tag = output.buildResult();
        // The edit runs between save and load, so any key it writes replaces whatever the entity
        // saved under that key.
        edit.accept(tag);
        // Loading goes into the same entity object, so the caller's reference and the entity's
        // place in the level stay as they were.
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.level().registryAccess(), tag));
    }

    @Test
    void aVisibleNameTagShowsUnlessTheAnimalSneaksFarAwayOrItsTeamHidesIt() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, 0.5);
        raccoon.setCustomName(Component.literal("Bandit"));
        // The visible-name flag is switched on through a reload rather than a setter, after the
        // custom name is set.
        reload(raccoon, tag -> tag.putBoolean("CustomNameVisible", true));
        // With the flag on and no team, the first drawn tag carries the literal name "Bandit".
        assertEquals("Bandit", Drawing.render(raccoon).nameTags().get(0).name().getString());

        // Sneaking animals show their tag only within 32 blocks; the camera is 64 blocks away.
        raccoon.setShiftKeyDown(true);
        assertTrue(Drawing.render(raccoon).nameTags().isEmpty());
        raccoon.setShiftKeyDown(false);

        // Joining a team whose visibility is NEVER hides the tag even though the visible-name flag
        // is still on.
        PlayerTeam team = level.getScoreboard().addPlayerTeam("hidden");
        level.getScoreboard().addPlayerToTeam(raccoon.getScoreboardName(), team);
        team.setNameTagVisibility(Team.Visibility.NEVER);
        assertTrue(Drawing.render(raccoon).nameTags().isEmpty());
        // HIDE_FOR_OWN_TEAM hides the tag only from teammates, so with a teamless viewer exactly
        // one tag comes back.
        team.setNameTagVisibility(Team.Visibility.HIDE_FOR_OWN_TEAM);
        assertEquals(1, Drawing.render(raccoon).nameTags().size(), "the viewer has no team");
    }

    @Test
    void shadowsFollowSpeciesAndAge() {
        ServerLevel level = TestGame.level();
        // Each value is {adult radius, baby radius}; the brown bear's baby radius is exactly half
        // its adult one (0.85 → 0.425), while the seal and the owl keep the same radius at both
        // ages.
        Map<EntityType<? extends AgeableMob>, float[]> radii = Map.of(
                FriendlyAnimals.BROWN_BEAR.get(), new float[] {0.85F, 0.425F},
                FriendlyAnimals.RACCOON.get(), new float[] {0.38F, 0.209F},
                FriendlyAnimals.CAPYBARA.get(), new float[] {0.55F, 0.28F},
                FriendlyAnimals.SEAL.get(), new float[] {0.6F, 0.6F},
                FriendlyAnimals.OWL.get(), new float[] {0.35F, 0.35F});
        // x grows by 4 before each spawn, so the five animals stand at x = -16, -12, -8, -4 and 0
        // in whatever order Map.of iterates.
        int x = -20;
        for (Map.Entry<EntityType<? extends AgeableMob>, float[]> entry : radii.entrySet()) {
            AgeableMob animal = TestGame.spawn(level, entry.getKey(), x += 4, 64, 0.5);
            // A render state built at partial tick 0 holds the shadow radius the renderer would
            // draw, compared within 1e-6.
            assertEquals(entry.getValue()[0], Drawing.renderer(animal).createRenderState(animal, 0.0F).shadowRadius, 1.0E-6F,
                    entry.getKey().toString());
            // The same entity is made a baby and measured again, so only age differs between the
            // two checks.
            animal.setBaby(true);
            assertEquals(entry.getValue()[1], Drawing.renderer(animal).createRenderState(animal, 0.0F).shadowRadius, 1.0E-6F,
                    "baby " + entry.getKey());
        }
    }

    /** Whether the renderer keeps the animal for a camera whose 2-block-wide view ends 1 block short of its hitbox. */
    private static boolean seenFromTheSide(Entity entity) {
        AABB box = entity.getBoundingBox();
        // An identity view matrix and an orthographic projection from -1 to 1 on x and y and -100
        // to 100 in depth give a view two blocks wide.
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-1, 1, -1, 1, -100, 100));
        // The camera is placed 2 blocks past the hitbox's max X, level with its centre in Y and Z,
        // so the 1-block half-width of the view stops 1 block short of the box.
        return Drawing.renderer(entity).shouldRender(entity, frustum, box.maxX + 2.0, (box.minY + box.maxY) / 2, (box.minZ + box.maxZ) / 2);
    }

    @Test
    void cullingBoxesWidenByTheRefitEnvelopeOfSpeciesAndAppearance() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal stag = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 0.5);
        // The deer, the raccoon and the opossum stand 8 blocks apart along Z, so each is checked
        // on its own box.
        FriendlyAnimal doe = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 8.5);
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, -8.5);
        FriendlyAnimal opossum = TestGame.spawn(level, FriendlyAnimals.OPOSSUM.get(), 0.5, 64, 16.5);
        // Appearance decides the deer's sex, 1 for the stag and 0 for the doe, and it is set
        // through a reload.
        reload(stag, tag -> tag.putInt("Appearance", 1));
        reload(doe, tag -> tag.putInt("Appearance", 0));
        // The male deer's antlers widen its box by 1.12 blocks, the doe's by 0.87, the raccoon's not at
        // all; the expansion renderer pads every box by 1.8.
        assertTrue(seenFromTheSide(stag));
        // The doe's 0.87-block widening stays short of the 1-block gap, while the stag's 1.12
        // crosses it.
        assertFalse(seenFromTheSide(doe));
        assertFalse(seenFromTheSide(raccoon));
        // The opossum has no antlers, but its renderer's 1.8-block padding alone reaches past the
        // gap.
        assertTrue(seenFromTheSide(opossum));
    }
}
