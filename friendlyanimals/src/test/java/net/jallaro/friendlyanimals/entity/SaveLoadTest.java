package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/** Appearance (sex), phase and cooldowns are saved and loaded, re-based on the new clock. */
class SaveLoadTest {
    @Test
    void appearancePhaseAndFoodCooldownSurviveSaveAndLoad() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal raccoon = TestGame.spawn(level, FriendlyAnimals.RACCOON.get(), 0.5, 64.0, 0.5);
        Capybara capybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 6.5, 64.0, 0.5);
        ServerPlayer player = TestGame.player(level, 3.5, 64.0, 4.5);
        TestGame.tick(level, 2);
        raccoon.setHealth(6.0F);
        capybara.setHealth(6.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COD));
        player.interactOn(raccoon, InteractionHand.MAIN_HAND, raccoon.position());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HAY_BLOCK));
        player.interactOn(capybara, InteractionHand.MAIN_HAND, capybara.position());
        // 20 ticks later both are 5 ticks into the eat loop with 80 ticks of food cooldown left.
        TestGame.tick(level, 20);
        CompoundTag savedRaccoon = save(raccoon);
        CompoundTag savedCapybara = save(capybara);
        assertEquals(raccoon.getAppearance(), savedRaccoon.getIntOr("Appearance", -1));
        assertEquals(capybara.getAppearance(), savedCapybara.getIntOr("Appearance", -1));

        // Loaded into a level whose clock is elsewhere.
        ServerLevel later = TestGame.level();
        TestGame.tick(later, 500);
        FriendlyAnimal loadedRaccoon = load(later, FriendlyAnimals.RACCOON.get(), savedRaccoon);
        Capybara loadedCapybara = load(later, FriendlyAnimals.CAPYBARA.get(), savedCapybara);
        assertEquals(raccoon.getAppearance(), loadedRaccoon.getAppearance());
        assertEquals(AnimalPhase.EAT, loadedRaccoon.getPhase());
        assertEquals(5L, later.getGameTime() - loadedRaccoon.getPhaseStartTick());
        assertEquals(80, loadedRaccoon.getFoodCooldownTicks());
        assertEquals(8.0F, loadedRaccoon.getHealth());
        assertEquals(raccoon.getOfferingCooldownTicks(), loadedRaccoon.getOfferingCooldownTicks());
        assertEquals(capybara.getAppearance(), loadedCapybara.getAppearance());
        assertEquals(CapybaraPhase.EAT, loadedCapybara.getPhase());
        assertEquals(5L, later.getGameTime() - loadedCapybara.getPhaseStartTick());
        assertEquals(80, loadedCapybara.getFoodCooldownTicks());

        // Both carry on where they were: the 40-tick eat loop ends 35 ticks after loading.
        assertTrue(later.addFreshEntity(loadedRaccoon) && later.addFreshEntity(loadedCapybara));
        TestGame.tick(later, 34);
        assertEquals(AnimalPhase.EAT, loadedRaccoon.getPhase());
        assertEquals(CapybaraPhase.EAT, loadedCapybara.getPhase());
        TestGame.tick(later, 1);
        assertEquals(AnimalPhase.EAT_END, loadedRaccoon.getPhase());
        assertEquals(CapybaraPhase.EAT_END, loadedCapybara.getPhase());
    }

    @Test
    void outOfRangeSavesAreBroughtIntoRange() {
        ServerLevel level = TestGame.level();
        TestGame.tick(level, 100);

        // Sex is 0 or 1 for the raccoon, always 0 for the otter; a phase the raccoon lacks
        // (groom) loads as idle; the food cooldown is at most 100 ticks.
        CompoundTag odd = new CompoundTag();
        odd.putInt("Appearance", -3);
        odd.putString("Phase", "groom");
        odd.putInt("FoodCooldown", 5000);
        FriendlyAnimal raccoon = load(level, FriendlyAnimals.RACCOON.get(), odd);
        assertEquals(1, raccoon.getAppearance());
        assertEquals(AnimalPhase.IDLE, raccoon.getPhase());
        assertEquals(100, raccoon.getFoodCooldownTicks());
        CompoundTag female = new CompoundTag();
        female.putInt("Appearance", 1);
        assertEquals(0, load(level, FriendlyAnimals.OTTER.get(), female).getAppearance());

        // A looping pose wraps its elapsed time; a finished transition is held at its end and
        // hands over on the next tick.
        CompoundTag sitting = new CompoundTag();
        sitting.putString("Phase", "sitting");
        sitting.putLong("PhaseElapsed", 95L);
        assertEquals(15L, level.getGameTime() - load(level, FriendlyAnimals.RACCOON.get(), sitting).getPhaseStartTick());
        CompoundTag lyingDown = new CompoundTag();
        lyingDown.putDouble("PosY", 64.0);
        lyingDown.putString("Phase", "lie_down");
        lyingDown.putLong("PhaseElapsed", 95L);
        FriendlyAnimal lying = load(level, FriendlyAnimals.RACCOON.get(), lyingDown);
        assertEquals(35L, level.getGameTime() - lying.getPhaseStartTick());
        assertTrue(level.addFreshEntity(lying));
        TestGame.tick(level, 1);
        assertEquals(AnimalPhase.LYING, lying.getPhase());
    }

    private static CompoundTag save(Entity entity) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.level().registryAccess());
        entity.saveWithoutId(output);
        return output.buildResult();
    }

    /** A new entity of the type read from the saved data, as the game loads one (not yet in the level). */
    private static <T extends Entity> T load(ServerLevel level, EntityType<T> type, CompoundTag saved) {
        T entity = type.create(level, EntitySpawnReason.LOAD);
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        return entity;
    }
}
