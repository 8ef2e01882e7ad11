package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** An otter or skunk whose rise is interrupted recovers from the captured pose (OtterRestCapture). */
class RestRecoveryTest {
    @Test
    void anInterruptedRiseRecoversAcrossASaveAndLoad() {
        TestGame.start();
        for (EntityType<FriendlyAnimal> type : List.of(FriendlyAnimals.OTTER.get(), FriendlyAnimals.SKUNK.get())) {
            ServerLevel level = TestGame.level();
            FriendlyAnimal animal = TestGame.spawn(level, type, 0.5, 64.0, 0.5);
            ServerPlayer player = TestGame.player(level, 6.5, 64.0, 0.5);
            TestGame.tick(level, 2);

            // Sneak-clicked, it sits down and settles; bumped by the player, it starts to rise.
            player.setShiftKeyDown(true);
            player.interactOn(animal, InteractionHand.MAIN_HAND, animal.position());
            assertEquals(AnimalPhase.SIT_DOWN, animal.getPhase(), type.toString());
            TestGame.tick(level, 35);
            assertEquals(AnimalPhase.SITTING, animal.getPhase(), type.toString());
            animal.push(player);
            assertEquals(AnimalPhase.SIT_TO_STAND, animal.getPhase());
            OtterRestCapture rise = OtterRestCapture.decode(animal.getOtterRiseCaptureData()).orElseThrow();
            assertEquals(AnimalPhase.SITTING, rise.phase());

            // A hit five ticks into the rise frees it at once; the recovery starts from the partial rise.
            TestGame.tick(level, 5);
            assertTrue(animal.hurtServer(level, level.damageSources().generic(), 1.0F));
            assertTrue(OtterRestCapture.isLocomotion(animal.getPhase()));
            assertTrue(animal.isOtterRestRecoveryActive());
            OtterRestCapture exit = OtterRestCapture.decode(animal.getOtterRecoveryCaptureData()).orElseThrow();
            assertEquals(AnimalPhase.SIT_TO_STAND, exit.phase());
            assertEquals(0.25F, exit.seconds());
            assertEquals(rise, OtterRestCapture.decode(animal.getOtterRiseCaptureData()).orElseThrow());

            // Saved four ticks into the 12-tick recovery and loaded as a fresh entity, it carries on.
            TestGame.tick(level, 4);
            CompoundTag saved = save(level, animal);
            animal.discard();
            FriendlyAnimal loaded = type.create(level, EntitySpawnReason.LOAD);
            loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
            assertTrue(level.addFreshEntity(loaded));
            assertTrue(loaded.isOtterRestRecoveryActive());
            assertEquals(4L, level.getGameTime() - loaded.getPhaseStartTick());
            assertEquals(exit.encode(), loaded.getOtterRecoveryCaptureData());
            assertEquals(rise.encode(), loaded.getOtterRiseCaptureData());
            assertEquals(AnimalPhase.SIT_TO_STAND, loaded.getPreviousPhase());

            // The recovery ends after the remaining eight ticks and its captures are let go.
            TestGame.tick(level, 7);
            assertTrue(loaded.isOtterRestRecoveryActive());
            TestGame.tick(level, 2);
            assertFalse(loaded.isOtterRestRecoveryActive());
            assertEquals("", loaded.getOtterRecoveryCaptureData());
            assertEquals("", loaded.getOtterRiseCaptureData());
        }
    }

    @Test
    void aFinishedRiseHoldsFoodBackUntilRecoveredAndAMalformedCaptureIsNotLoaded() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal otter = TestGame.spawn(level, FriendlyAnimals.OTTER.get(), 0.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 6.5, 64.0, 0.5);
        TestGame.tick(level, 2);
        player.setShiftKeyDown(true);
        player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position());
        TestGame.tick(level, 35);
        otter.push(player);
        // The 30-tick rise runs out on its own and the recovery window opens.
        TestGame.tick(level, 31);
        assertTrue(otter.isOtterRestRecoveryActive());
        long recoveryStart = otter.getPhaseStartTick();

        // A load whose recovery capture is malformed (seconds beyond the rise) opens no recovery.
        CompoundTag saved = save(level, otter);
        saved.putString("OtterRecoveryCapture", "sit_to_stand,9.0,sitting,0.0,1.0,1");
        FriendlyAnimal copy = FriendlyAnimals.OTTER.get().create(level, EntitySpawnReason.LOAD);
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        assertFalse(copy.isOtterRestRecoveryActive());

        // Fed inside the window it heals at once, but the eating pose waits for the window to close.
        otter.setHealth(otter.getMaxHealth() - 2.0F);
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COD));
        assertTrue(player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position()).consumesAction());
        assertEquals(otter.getMaxHealth(), otter.getHealth());
        assertEquals(recoveryStart, otter.getPhaseStartTick());
        while (otter.isOtterRestRecoveryActive()) {
            assertTrue(OtterRestCapture.isLocomotion(otter.getPhase()));
            TestGame.tick(level, 1);
        }
        TestGame.tick(level, 1);
        assertEquals(AnimalPhase.EAT_START, otter.getPhase());
    }

    private static CompoundTag save(ServerLevel level, FriendlyAnimal animal) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        animal.saveWithoutId(output);
        return output.buildResult();
    }
}
