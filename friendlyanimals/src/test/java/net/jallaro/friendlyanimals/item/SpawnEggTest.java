/*
 * Uses each species' spawn egg the way a player would: clicking a block, aiming at water from the
 * air, and clicking an adult of the same species. Egg counts, entities found in a wide box around
 * the origin, and chat messages show whether a spawn happened. The nearby-animal cap is a shared
 * config value. Tests that lower it read it first and put it back in a finally block, so a failed
 * assertion cannot leave a changed cap for later tests. clickTopOf sends the click straight to the
 * held item. all and only count entities by exact type.
 */
package net.jallaro.friendlyanimals.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** SpeciesSpawnEggItem used by a player on a block, on water and on an adult. */
class SpawnEggTest {
    @Test
    void eggSpawnsItsSpeciesOnABlockOrInWaterButNotWhileDisabled() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, 0.5, 64, 3.5);

        // A stack of two, so a count of one afterwards shows that exactly one egg was used.
        ItemStack raccoonEggs = hold(player, new ItemStack(FriendlyAnimals.RACCOON_SPAWN_EGG.get(), 2));
        // Clicking the top of the block at y 63 places the raccoon on that face, centred at x/z
        // 0.5 and y 64.
        assertEquals(InteractionResult.SUCCESS, clickTopOf(player, new BlockPos(0, 63, 0)));
        Entity raccoon = only(level, FriendlyAnimals.RACCOON.get());
        assertEquals(new Vec3(0.5, 64, 0.5), raccoon.position());
        assertEquals(1, raccoonEggs.getCount());

        // Used in the air while looking down at a water source: the otter spawns in the water.
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), 5, 63, 5, 5, 63, 5);
        // Pitch 90 looks straight down at the water source block at (5, 63, 5) below the player.
        player.snapTo(5.5, 64, 5.5, 0.0F, 90.0F);
        ItemStack otterEgg = hold(player, new ItemStack(FriendlyAnimals.OTTER_SPAWN_EGG.get()));
        // use, not useOn: there is no clicked block, and the egg finds the water along the
        // player's look.
        assertEquals(InteractionResult.SUCCESS, otterEgg.use(level, player, InteractionHand.MAIN_HAND));
        // The otter is placed at the bottom of the water block, y 63, and not on top of it.
        assertEquals(new Vec3(5.5, 63, 5.5), only(level, FriendlyAnimals.OTTER.get()).position());
        assertTrue(otterEgg.isEmpty());
        // A successful use adds one to the item-used statistic.
        assertEquals(1, player.getStat(Stats.ITEM_USED.get(FriendlyAnimals.OTTER_SPAWN_EGG.get())));

        // The squirrel is disabled by default: its egg fails and is kept.
        ItemStack squirrelEgg = hold(player, new ItemStack(FriendlyAnimals.SQUIRREL_SPAWN_EGG.get()));
        // FAIL, and the egg is not used.
        assertEquals(InteractionResult.FAIL, clickTopOf(player, new BlockPos(-3, 63, 0)));
        assertEquals(1, squirrelEgg.getCount());
        assertEquals(0, all(level, FriendlyAnimals.SQUIRREL.get()).size());
    }

    @Test
    void atTheCapTheEggIsKeptAndTheMessageIsThrottled() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, 0.5, 64, 3.5);
        // The current cap is kept so the finally block can put it back.
        int maximum = FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.get();
        try {
            // With a cap of 1, the raccoon already here fills the area, so a deer egg nearby is
            // refused even though it is another species.
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(1);
            TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64, 0.5);
            ItemStack deerEgg = hold(player, new ItemStack(FriendlyAnimals.DEER_SPAWN_EGG.get()));

            // Both clicks return CONSUME but use no egg and spawn no deer.
            assertEquals(InteractionResult.CONSUME, clickTopOf(player, new BlockPos(2, 63, 0)));
            assertEquals(InteractionResult.CONSUME, clickTopOf(player, new BlockPos(2, 63, 0)));
            assertEquals(1, deerEgg.getCount());
            assertEquals(0, all(level, FriendlyAnimals.DEER.get()).size());
            // One message for both clicks in the same tick, naming the cap; another after 40 ticks.
            Component message = player.clientMessages().get(0);
            // The cast holds because the cap message is a translatable component.
            TranslatableContents contents = (TranslatableContents) message.getContents();
            assertEquals("message.friendlyanimals.population_full", contents.getKey());
            // Its single argument is the cap in force, 1.
            assertEquals(List.of(1), List.of(contents.getArgs()));
            assertEquals(1, player.clientMessages().size());
            // 39 ticks after the first message the player is still inside the quiet window, so no
            // new message is sent.
            TestGame.tick(level, 39);
            clickTopOf(player, new BlockPos(2, 63, 0));
            assertEquals(1, player.clientMessages().size());
            // At tick 40 the window has closed and the next refused click sends a second message.
            TestGame.tick(level, 1);
            clickTopOf(player, new BlockPos(2, 63, 0));
            assertEquals(2, player.clientMessages().size());
            // Three refused clicks in all, and the egg is still there.
            assertEquals(1, deerEgg.getCount());
        } finally {
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(maximum);
        }
    }

    @Test
    void eggUsedOnAnAdultMakesABabyUnlessTheAreaIsFull() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, 0.5, 64, 3.5);
        Mob adult = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 0.5);
        ItemStack eggs = hold(player, new ItemStack(FriendlyAnimals.DEER_SPAWN_EGG.get(), 2));

        // Using an egg on an adult of its species spawns a baby next to it and uses one egg.
        assertTrue(player.interactOn(adult, InteractionHand.MAIN_HAND, adult.position()).consumesAction());
        List<Mob> deer = all(level, FriendlyAnimals.DEER.get());
        assertEquals(2, deer.size());
        assertTrue(deer.stream().anyMatch(animal -> animal != adult && animal.isBaby()));
        assertEquals(1, eggs.getCount());

        int maximum = FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.get();
        try {
            // With a cap of 2, the adult and its baby fill the area.
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(2);
            // Refused with CONSUME: no third deer, the egg is kept, and one message is sent to
            // this player, who has had none before.
            assertEquals(InteractionResult.CONSUME, player.interactOn(adult, InteractionHand.MAIN_HAND, adult.position()));
            assertEquals(2, all(level, FriendlyAnimals.DEER.get()).size());
            assertEquals(1, eggs.getCount());
            assertEquals(1, player.clientMessages().size());
        } finally {
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(maximum);
        }
    }

    /**
     * Returns the same stack it put in the player's hand, so tests can watch its count go down.
     */
    private static ItemStack hold(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** A right click on the block's top face with the main hand, as the game hands it to the item. */
    private static InteractionResult clickTopOf(ServerPlayer player, BlockPos pos) {
        // Vec3.atCenterOf puts the point at y 63.5 for a block at y 63; adding 0.5 puts it on the
        // top face at y 64.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        // Calls the item's useOn directly, skipping the block's own use.
        return player.getItemInHand(InteractionHand.MAIN_HAND).useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static <T extends Mob> List<Mob> all(ServerLevel level, EntityType<T> type) {
        // The box reaches 100 blocks around the origin and from y 0 to 200, which takes in every
        // spawn these tests make; entities are matched by exact type, then cast to Mob.
        return level.getEntities((Entity) null, new AABB(-100, 0, -100, 100, 200, 100), entity -> entity.getType() == type)
                .stream().map(Mob.class::cast).toList();
    }

    private static Entity only(ServerLevel level, EntityType<?> type) {
        List<Entity> found = level.getEntities((Entity) null, new AABB(-100, 0, -100, 100, 200, 100),
                entity -> entity.getType() == type);
        // Fails unless exactly one entity of the type exists, so an extra spawn is caught.
        assertEquals(1, found.size());
        return found.get(0);
    }
}
