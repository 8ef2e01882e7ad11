/*
 * Walks capybaras through floating, resting, eating and breeding in one shared level, then checks
 * when food is refused and that a hit ends a sitting pose. Each capybara comes from a helper that
 * seeds its random from its position, so its random draws repeat on every run. The rest cooldown
 * drawn before seeding is replaced through save data. Phases advance after their durationTicks,
 * and the test ticks exactly that many to reach each next phase.
 */
package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The capybara (its own class) rests, eats, breeds and floats in water. */
class CapybaraTest {
    @Test
    void aCapybaraFloatsRestsEatsAndBreeds() {
        ServerLevel level = TestGame.level();
        // The water is two blocks deep, from y 62 to 63, over x and z from 8 to 20.
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), 8, 62, 8, 20, 63, 20);
        ServerPlayer player = TestGame.player(level, -20.5, 64, -20.5);

        // Floats: in water it goes FLOAT_START, then FLOAT, and stays at the surface.
        Capybara swimmer = capybara(level, 14.5, 63.5, 14.5);
        TestGame.tick(level, 1);
        assertEquals(CapybaraPhase.FLOAT_START, swimmer.getPhase());
        TestGame.tick(level, CapybaraPhase.FLOAT_START.durationTicks());
        assertEquals(CapybaraPhase.FLOAT, swimmer.getPhase());
        // A y above 63.0 while still in water shows it stays at the top of the water layer.
        assertTrue(swimmer.isInWater() && swimmer.getY() > 63.0, "afloat at " + swimmer.getY());

        // Rests on its own once its cooldown is over, and holds still in the pose. The first cooldown is
        // drawn before the test seeds the random, so it is fixed through the save data.
        Capybara rester = capybara(level, 0.5, 64, 0.5);
        // A rest cooldown of 200 ticks is well inside the 5000-tick limit of the loop below.
        withRestCooldown(rester, 200);
        // The loop ticks one at a time and stops as soon as a resting phase starts, at most 5000
        // ticks.
        for (int t = 0; t < 5000 && !rester.getPhase().isResting(); t++) TestGame.tick(level, 1);
        assertTrue(rester.getPhase() == CapybaraPhase.SIT_DOWN || rester.getPhase() == CapybaraPhase.LIE_DOWN,
                "rest begins by sitting or lying down: " + rester.getPhase());
        Vec3 restingAt = rester.position();
        TestGame.tick(level, 40);
        assertTrue(rester.getPhase().isResting());
        // The position must be exactly the same after 40 ticks, so it may not drift at all while
        // resting.
        assertEquals(restingAt, rester.position());

        // Eats: diet food heals 2, starts the eating animation and a 100-tick cooldown.
        Capybara eater = capybara(level, -6.5, 64, -6.5);
        // Dropping to 10 health leaves room for the food to heal it.
        eater.setHealth(10.0F);
        TestGame.tick(level, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHORT_GRASS, 3));
        // One short grass is eaten: the stack goes from 3 to 2 and health from 10 to 12.
        assertTrue(player.interactOn(eater, InteractionHand.MAIN_HAND, eater.position()).consumesAction());
        assertEquals(12.0F, eater.getHealth());
        assertEquals(2, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        // No tick passes after eating, so the cooldown still holds its full FOOD_COOLDOWN_TICKS.
        assertEquals(Capybara.FOOD_COOLDOWN_TICKS, eater.getFoodCooldownTicks());
        assertEquals(CapybaraPhase.EAT_START, eater.getPhase());
        TestGame.tick(level, CapybaraPhase.EAT_START.durationTicks());
        assertEquals(CapybaraPhase.EAT, eater.getPhase());
        TestGame.tick(level, CapybaraPhase.EAT.durationTicks());
        assertEquals(CapybaraPhase.EAT_END, eater.getPhase());

        // Breeds: two adults fed breeding food make a baby capybara.
        Capybara mother = capybara(level, -12.5, 64, 4.5);
        Capybara father = capybara(level, -10.5, 64, 4.5);
        // Two wheat are enough to feed each parent once.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT, 2));
        player.interactOn(mother, InteractionHand.MAIN_HAND, mother.position());
        player.interactOn(father, InteractionHand.MAIN_HAND, father.position());
        assertTrue(mother.isInLove() && father.isInLove());
        TestGame.tick(level, 200);
        // The cast to Entity picks the getEntities overload that takes an entity to exclude, here
        // none.
        assertEquals(1, level.getEntities((Entity) null, new AABB(-24, 60, -24, 24, 70, 24),
                entity -> entity instanceof Capybara capybara && capybara.isBaby()).size());
        assertFalse(mother.isInLove() || father.isInLove());
        assertTrue(mother.getAge() > 0, "parents wait before breeding again");
    }

    @Test
    void foodIsRefusedAtFullHealthAndDuringTheCooldownAndAHitEndsARest() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, 0.5, 64, -3.5);
        Capybara capybara = capybara(level, 0.5, 64, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHORT_GRASS, 3));

        // The result must be exactly CONSUME, and the later health and count checks show nothing
        // was eaten.
        assertEquals(InteractionResult.CONSUME, player.interactOn(capybara, InteractionHand.MAIN_HAND, capybara.position()),
                "at full health nothing is eaten");
        capybara.setHealth(10.0F);
        assertTrue(player.interactOn(capybara, InteractionHand.MAIN_HAND, capybara.position()).consumesAction());
        assertEquals(InteractionResult.CONSUME, player.interactOn(capybara, InteractionHand.MAIN_HAND, capybara.position()),
                "the cooldown still runs");
        // Only the second click fed it: health 10 → 12 and three grass → two.
        assertEquals(12.0F, capybara.getHealth());
        assertEquals(2, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());

        // Sneak-click makes it sit; a hit drops the pose at once.
        TestGame.tick(level, 60);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        // With an empty hand and sneaking, the click starts the sitting pose.
        player.interactOn(capybara, InteractionHand.MAIN_HAND, capybara.position());
        TestGame.tick(level, CapybaraPhase.SIT_DOWN.durationTicks());
        assertEquals(CapybaraPhase.SITTING, capybara.getPhase());
        // hurtServer returns true only if the damage took effect.
        assertTrue(capybara.hurtServer(level, level.damageSources().source(DamageTypes.PLAYER_ATTACK, player), 1.0F));
        // The pose is IDLE right after the hit, with no tick in between.
        assertEquals(CapybaraPhase.IDLE, capybara.getPhase());
    }

    /** Loads the capybara back from its own save with the given rest cooldown. */
    private static void withRestCooldown(Capybara capybara, int ticks) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, capybara.level().registryAccess());
        capybara.saveWithoutId(output);
        CompoundTag saved = output.buildResult();
        // RestCooldown replaces the saved value before the capybara is loaded back from the tag.
        saved.putInt("RestCooldown", ticks);
        capybara.load(TagValueInput.create(ProblemReporter.DISCARDING, capybara.level().registryAccess(), saved));
    }

    private static Capybara capybara(ServerLevel level, double x, double y, double z) {
        Capybara capybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), x, y, z);
        // The seed is Double.hashCode(x * 31 + z), so the rester at (0.5, 0.5) is seeded from
        // 16.0.
        capybara.getRandom().setSeed(Double.hashCode(x * 31 + z));
        return capybara;
    }
}
