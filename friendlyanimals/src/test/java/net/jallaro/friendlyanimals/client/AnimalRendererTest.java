/*
 * Checks what FriendlyAnimalRenderer submits for one frame: which texture it binds for a given
 * species, sex and age, how a walking raccoon's feet move compared with a still one, and when a
 * raccoon's held food is drawn. The entities live in a TestGame server level. reload edits saved
 * fields to force a variant or a cooldown. clientCopy builds the client-side entity that the
 * offering test renders, so whatever that test sees must arrive through the synced entity data and
 * the copied clock.
 */
package net.jallaro.friendlyanimals.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.entity.AnimalPhase;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.RaccoonOfferingPhase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * FriendlyAnimalRenderer draws each species from its approved rig with its variant texture
 * and poses it from the entity's clocks.
 */
class AnimalRendererTest {
    /**
     * Reads the texture of the first custom geometry the renderer submits. get(0) throws if the
     * frame holds none, so a species drawn only through other kinds of submission fails here.
     */
    private static String texture(Entity entity) {
        return Drawing.render(entity).customGeometry().get(0).renderType().texture().getPath();
    }

    /** Saves the entity, edits the saved tag and loads it back, as a world reload would. */
    private static void reload(Entity entity, Consumer<CompoundTag> edit) {
        // Problems met while saving or loading are discarded rather than reported, so an edited
        // field the entity does not read is ignored without notice.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.level().registryAccess());
        entity.saveWithoutId(output);
        CompoundTag tag = output.buildResult();
        edit.accept(tag);
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.level().registryAccess(), tag));
    }

    /** The client's copy of a server entity: spawned in the client level with the synced values and clock it receives. */
    private static <E extends Entity> E clientCopy(E server) {
        // Needs the client level that the client start created. The copy gets the server's game
        // time and day time first, so poses driven by the clock match the server's tick.
        ClientLevel client = Minecraft.getInstance().level;
        client.setTimeFromServer(server.level().getGameTime(), server.level().getDayTime(), true);
        @SuppressWarnings("unchecked")
        E copy = (E) server.getType().create(client, EntitySpawnReason.LOAD);
        copy.snapTo(server.getX(), server.getY(), server.getZ(), server.getYRot(), server.getXRot());
        copy.getEntityData().assignValues(server.getEntityData().getNonDefaultValues());
        return copy;
    }

    @Test
    void variantTexturesFollowSexAndAge() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal deer = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 0.5);
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 4.5, 64, 0.5);
        // Appearance 0 gives the female texture for deer and 1 the male one. Each reload replaces
        // the saved value, so the order of the reloads decides which variant is checked.
        reload(deer, tag -> tag.putInt("Appearance", 0));
        reload(raccoon, tag -> tag.putInt("Appearance", 0));
        assertEquals("textures/entity/female_deer.png", texture(deer));
        // Female raccoons wear the male texture.
        assertEquals("textures/entity/male_raccoon.png", texture(raccoon));
        reload(deer, tag -> tag.putInt("Appearance", 1));
        assertEquals("textures/entity/male_deer.png", texture(deer));
        // Age wins over sex: a male deer made a baby switches to the baby texture.
        deer.setBaby(true);
        assertEquals("textures/entity/baby_deer.png", texture(deer));
        // The red panda is not reloaded, so its expected adult path, in a folder of its own, must
        // hold for whatever appearance it spawned with.
        FriendlyAnimal panda = TestGame.spawn(level, FriendlyAnimals.RED_PANDA.get(), 8.5, 64, 0.5);
        assertEquals("textures/entity/red_panda_refined/adult.png", texture(panda));
    }

    @Test
    void aWalkingAnimalsLegsSwingWhileAStandingOneKeepsItsFeetPlanted() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal walker = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, -10.5);
        FriendlyAnimal stander = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 6.5, 64, -10.5);
        stander.setNoAi(true);
        // The walker's pose before it moves defines the feet. The loop assumes vertex indices line
        // up across frames of the raccoon rig, so index i is the same vertex in every frame, for
        // both raccoons.
        List<SubmitNodeStorage.SubmittedVertex> standing = Drawing.render(walker).customGeometry().get(0).vertices();
        walker.getNavigation().moveTo(0.5, 64, 10.5, 1.0);
        // Six ticks let the path get going, so every frame sampled below is in the WALK phase.
        TestGame.tick(level, 6);
        float walkerSwing = 0, standerSwing = 0, walkerLift = 0;
        // The stander is sampled once before the loop. It has no AI, so any drift in its feet
        // would come from the animation alone.
        List<SubmitNodeStorage.SubmittedVertex> walkerFirst = null, standerFirst = Drawing.render(stander).customGeometry().get(0).vertices();
        for (int tick = 0; tick < 12; tick++) {
            TestGame.tick(level, 1);
            assertEquals(AnimalPhase.WALK, walker.getPhase());
            List<SubmitNodeStorage.SubmittedVertex> walking = Drawing.render(walker).customGeometry().get(0).vertices();
            List<SubmitNodeStorage.SubmittedVertex> still = Drawing.render(stander).customGeometry().get(0).vertices();
            if (walkerFirst == null) walkerFirst = walking;
            // Feet: the vertices on the ground in the standing pose.
            for (int i = 0; i < standing.size(); i++) {
                // Only vertices at or below 0.001 in the standing pose count as feet. Swing is the
                // distance in z from the first walking frame, and lift is the highest y seen.
                if (standing.get(i).y() > 0.001F) continue;
                walkerSwing = Math.max(walkerSwing, Math.abs(walking.get(i).z() - walkerFirst.get(i).z()));
                walkerLift = Math.max(walkerLift, walking.get(i).y());
                standerSwing = Math.max(standerSwing, Math.abs(still.get(i).z() - standerFirst.get(i).z()));
            }
        }
        // Over twelve ticks the walking feet must travel more than 0.05 in z and rise above 0.01,
        // while the standing feet stay within 0.01 of their first frame.
        assertTrue(walkerSwing > 0.05F, "walking feet swing by " + walkerSwing);
        assertTrue(walkerLift > 0.01F, "walking feet lift by " + walkerLift);
        assertTrue(standerSwing < 0.01F, "standing feet move by " + standerSwing);
    }

    @Test
    void aRaccoonOfferingFoodShowsTheHeldItemAtItsItemAnchor() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, 0.5);
        // A saved raccoon whose offering cooldown has run out, next to a player.
        reload(raccoon, tag -> tag.putInt("OfferingCooldown", 0));
        TestGame.player(level, 3.5, 64, 0.5);
        // The chance is set to 1.0 so the offering does not depend on the seeded roll. The old
        // value goes back in finally, because the config value is static and later tests in the
        // same JVM read it.
        double chance = RaccoonFoodConfig.CHANCE.get();
        RaccoonFoodConfig.CHANCE.set(1.0);
        try {
            // Allows up to 100 ticks for the raccoon to reach PRESENT. Each tick spent in FIND
            // also checks that the client copy draws no item.
            for (int tick = 0; tick < 100 && raccoon.getOfferingPhase() != RaccoonOfferingPhase.PRESENT; tick++) {
                TestGame.tick(level, 1);
                if (raccoon.getOfferingPhase() == RaccoonOfferingPhase.FIND) {
                    assertTrue(Drawing.render(clientCopy(raccoon)).items().isEmpty(), "nothing is held while finding food");
                }
            }
            assertEquals(RaccoonOfferingPhase.PRESENT, raccoon.getOfferingPhase());

            SubmitNodeStorage frame = Drawing.render(clientCopy(raccoon));
            // There must be exactly one item submission, and it must be of the offered item's
            // type, not just any stack.
            assertEquals(1, frame.items().size());
            SubmitNodeStorage.ItemSubmit item = frame.items().get(0);
            assertSame(raccoon.getOfferingItem().getItem(), item.stack().getItem());
            // Drawn at the adult item scale (0.22) above the ground, in the raccoon's head.
            assertEquals(0.22F, item.pose().getScale(new Vector3f()).x(), 1.0E-4F);
            assertTrue(item.pose().getTranslation(new Vector3f()).y() > 0.1F);

            // Allows up to 60 more ticks for the raccoon to toss the food. Afterwards the body is
            // still drawn, but no item is.
            for (int tick = 0; tick < 60 && !raccoon.getOfferingItem().isEmpty(); tick++) TestGame.tick(level, 1);
            assertTrue(raccoon.getOfferingItem().isEmpty(), "the food is tossed");
            assertFalse(Drawing.render(clientCopy(raccoon)).customGeometry().isEmpty());
            assertTrue(Drawing.render(clientCopy(raccoon)).items().isEmpty());
        } finally {
            RaccoonFoodConfig.CHANCE.set(chance);
        }
    }
}
