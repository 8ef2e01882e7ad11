/*
 * Fires each of the 14 spawn eggs from a newly placed east-facing dispenser, then compares the
 * eggs left in slot 0 and the number of animals of the egg's type in the block in front. It covers
 * the squirrel, which is disabled by default; a squirrel shot after its switch is turned on; and a
 * raccoon refused by a population cap of 1. Each changed config value is saved first and restored
 * in a finally block, because these config holders are static and other tests read them.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.item.SpeciesSpawnEggItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredItem;
import org.junit.jupiter.api.Test;

/**
 * The behaviours registered in commonSetup fire each egg from a dispenser; the egg is used up
 * only when its animal joined the level, and nothing comes out while the species is disabled.
 */
class DispenserTest {
    /**
     * The order only decides where each dispenser is placed. The squirrel egg is picked out below
     * by identity.
     */
    private static final List<DeferredItem<SpeciesSpawnEggItem>> EGGS = List.of(FriendlyAnimals.CAPYBARA_SPAWN_EGG,
            FriendlyAnimals.RACCOON_SPAWN_EGG, FriendlyAnimals.RED_PANDA_SPAWN_EGG, FriendlyAnimals.GUNDI_SPAWN_EGG,
            FriendlyAnimals.BROWN_BEAR_SPAWN_EGG, FriendlyAnimals.SQUIRREL_SPAWN_EGG, FriendlyAnimals.DEER_SPAWN_EGG,
            FriendlyAnimals.OTTER_SPAWN_EGG, FriendlyAnimals.DUCK_SPAWN_EGG, FriendlyAnimals.SKUNK_SPAWN_EGG,
            FriendlyAnimals.PENGUIN_SPAWN_EGG, FriendlyAnimals.OWL_SPAWN_EGG, FriendlyAnimals.SEAL_SPAWN_EGG,
            FriendlyAnimals.OPOSSUM_SPAWN_EGG);

    @Test
    void eachEggIsDispensedAndUsedUpOnlyWhenItsAnimalSpawns() {
        ServerLevel level = TestGame.level();
        // x starts at -21 and grows by 3 before each use, so the 14 dispensers stand at x = -18,
        // -15, ..., 21. Each front block is at x + 1, so no two front blocks overlap.
        int x = -21;
        for (DeferredItem<SpeciesSpawnEggItem> egg : EGGS) {
            EntityType<?> type = SpawnEggItem.getType(new ItemStack(egg.get()));
            BlockPos dispenser = new BlockPos(x += 3, 64, 0);
            // Squirrels are disabled by default: the egg stays and nothing spawns.
            boolean enabled = egg != FriendlyAnimals.SQUIRREL_SPAWN_EGG;
            // Two eggs are loaded, so a shot that spawns leaves 1 and a refused shot leaves 2.
            assertEquals(enabled ? 1 : 2, fire(level, dispenser, egg, 2), type + " eggs left");
            assertEquals(enabled ? 1 : 0, inFront(level, dispenser, type), type + " in front of the dispenser");
        }

        // The switch is read on every shot.
        BlockPos dispenser = new BlockPos(0, 64, 10);
        // The current switch is kept so the finally block can restore it even if an assertion
        // fails.
        boolean squirrels = FriendlyAnimalsConfig.SQUIRREL.enabled.get();
        FriendlyAnimalsConfig.SQUIRREL.enabled.set(true);
        try {
            // A single egg is loaded, so a successful spawn empties the stack and getCount reports
            // 0.
            assertEquals(0, fire(level, dispenser, FriendlyAnimals.SQUIRREL_SPAWN_EGG, 1));
            assertEquals(1, inFront(level, dispenser, FriendlyAnimals.SQUIRREL.get()));
        } finally {
            FriendlyAnimalsConfig.SQUIRREL.enabled.set(squirrels);
        }
    }

    @Test
    void anEggWhoseAnimalIsRefusedAtTheCapIsKept() {
        ServerLevel level = TestGame.level();
        // A deer already stands 6 blocks west of the dispenser, so a cap of 1 is already reached
        // when the raccoon egg is fired.
        TestGame.spawn(level, FriendlyAnimals.DEER.get(), -6, 64, 0);
        int cap = FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.get();
        FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(1);
        try {
            BlockPos dispenser = new BlockPos(0, 64, 0);
            // All 3 eggs stay in the dispenser, and no raccoon appears in front of it.
            assertEquals(3, fire(level, dispenser, FriendlyAnimals.RACCOON_SPAWN_EGG, 3));
            assertEquals(0, inFront(level, dispenser, FriendlyAnimals.RACCOON.get()));
        } finally {
            FriendlyAnimalsConfig.POPULATION.maxNearbyAnimals.set(cap);
        }
    }

    /** Places an east-facing dispenser holding {@code count} eggs, fires it once, returns the eggs left. */
    private static int fire(ServerLevel level, BlockPos pos, DeferredItem<SpeciesSpawnEggItem> egg, int count) {
        // Facing east puts the dispensed animal at pos.relative(EAST), which is the box that
        // inFront searches.
        BlockState state = Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST);
        // Flag 3 updates the neighbouring blocks and sends the change to clients.
        level.setBlock(pos, state, 3);
        // The cast depends on the placed dispenser having created its block entity at pos.
        DispenserBlockEntity contents = (DispenserBlockEntity) level.getBlockEntity(pos);
        contents.setItem(0, new ItemStack(egg.get(), count));
        ((DispenserBlock) Blocks.DISPENSER).dispenseFrom(level, state, pos);
        return contents.getItem(0).getCount();
    }

    /**
     * Counts the entities of the given type whose boxes touch the one-block box east of the
     * dispenser. The predicate accepts every entity.
     */
    private static int inFront(ServerLevel level, BlockPos dispenser, EntityType<?> type) {
        return level.getEntities(type, new AABB(dispenser.relative(Direction.EAST)), entity -> true).size();
    }
}
