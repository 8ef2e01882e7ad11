package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The otter's back-floating and its breathing rule (OtterEyeFluid on LivingBreatheEvent). */
class OtterTest {
    /** The top of a still source pool whose top block is y 63. */
    private static final double SURFACE = 63.0 + 8.0 / 9.0;

    private static ServerLevel pool() {
        ServerLevel level = TestGame.level();
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), -8, 60, -8, 8, 63, 8);
        return level;
    }

    @Test
    void backFloatsByItselfAndOnSneakClickAndStopsWhenHurtOrFed() {
        ServerLevel level = pool();
        FriendlyAnimal otter = TestGame.spawn(level, FriendlyAnimals.OTTER.get(), 0.5, SURFACE - 0.22, 0.5);
        ServerPlayer player = TestGame.player(level, 12.5, 64.0, 0.5);

        // Afloat at the surface, it rolls onto its back once its 160-tick posture countdown runs out.
        TestGame.tick(level, 150);
        assertFalse(otter.isBackFloating());
        TestGame.tick(level, 20);
        assertTrue(otter.isBackFloating());

        // A sneak-click with an empty hand toggles the float.
        player.setShiftKeyDown(true);
        assertTrue(player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position()).consumesAction());
        assertFalse(otter.isBackFloating());
        player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position());
        assertTrue(otter.isBackFloating());

        // Fed its diet food (here at full health, so nothing is eaten), it stops floating.
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COD, 2));
        player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position());
        assertFalse(otter.isBackFloating());
        assertEquals(2, player.getMainHandItem().getCount());

        // Hurt, it stops floating, and a sneak-click cannot roll it over while the hit is fresh.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position());
        assertTrue(otter.isBackFloating());
        assertTrue(otter.hurtServer(level, level.damageSources().generic(), 1.0F));
        assertFalse(otter.isBackFloating());
        player.interactOn(otter, InteractionHand.MAIN_HAND, otter.position());
        assertFalse(otter.isBackFloating());
    }

    @Test
    void breathingFollowsTheFluidAtTheOtterActualEye() {
        ServerLevel level = pool();
        // Both eyes sit 0.06 above the surface: the host's eye check (a ninth of a block lower) still
        // finds water there, the otter's rule looks at the eye itself and finds air.
        FriendlyAnimal otter = TestGame.spawn(level, FriendlyAnimals.OTTER.get(), -3.5, SURFACE + 0.06 - 0.36, 0.5);
        FriendlyAnimal duck = TestGame.spawn(level, FriendlyAnimals.DUCK.get(), 3.5, SURFACE + 0.06 - 0.51, 0.5);
        // Deep under, the otter's eye is in water either way.
        FriendlyAnimal diver = TestGame.spawn(level, FriendlyAnimals.OTTER.get(), 0.5, 61.0, 3.5);
        for (FriendlyAnimal animal : new FriendlyAnimal[] {otter, duck, diver}) {
            animal.setNoAi(true);
            animal.setAirSupply(100);
        }

        TestGame.tick(level, 10);
        assertEquals(140, otter.getAirSupply());
        assertEquals(90, duck.getAirSupply());
        assertEquals(90, diver.getAirSupply());
    }
}
