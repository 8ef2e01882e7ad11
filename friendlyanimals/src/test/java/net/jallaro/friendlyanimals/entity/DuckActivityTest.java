package net.jallaro.friendlyanimals.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Duck activities (DuckActivityGoal): wing-stretch and preen on land, dabble on water. */
class DuckActivityTest {
    /** The first attempt comes 600 to 1200 ticks after a duck is made; later ones as long again. */
    private static final int MAX_TICKS = 6000;

    @Test
    void ducksWingStretchAndPreenOnLandAndDabbleOnWater() {
        ServerLevel level = TestGame.level();
        TestGame.fill(level, Blocks.WATER.defaultBlockState(), 8, 63, 8, 20, 63, 20);
        List<FriendlyAnimal> ducks = new ArrayList<>();
        for (int i = 0; i < 8; i++) ducks.add(duck(level, -20.5 + i * 5, 64, -12.5));
        for (int i = 0; i < 2; i++) ducks.add(duck(level, 11.5 + i * 5, 63.6, 11.5 + i * 5));

        Set<DuckActivity> seen = EnumSet.noneOf(DuckActivity.class);
        DuckActivityState[] running = new DuckActivityState[ducks.size()];
        Vec3[] startedAt = new Vec3[ducks.size()];
        Vec3[] lastAt = new Vec3[ducks.size()];
        for (int t = 0; t < MAX_TICKS && seen.size() < 3; t++) {
            TestGame.tick(level, 1);
            for (int i = 0; i < ducks.size(); i++) {
                FriendlyAnimal duck = ducks.get(i);
                DuckActivityState state = duck.getDuckActivityState();
                if (running[i] == null && state.present()) {
                    assertEquals(state.activity() == DuckActivity.DABBLE, duck.isInWater(), state + " where it is");
                    running[i] = state;
                    startedAt[i] = duck.position();
                } else if (running[i] != null && !state.present()) {
                    // Ran its whole length in place, then cleared itself (a stroll may start in the tick
                    // that clears it, so the place is the one of its last tick).
                    assertEquals(running[i].activity().durationTicks(), level.getGameTime() - running[i].started());
                    assertTrue(lastAt[i].subtract(startedAt[i]).horizontalDistance() < 0.01);
                    seen.add(running[i].activity());
                    running[i] = null;
                }
                if (running[i] != null) lastAt[i] = duck.position();
            }
        }
        assertEquals(EnumSet.of(DuckActivity.WING_STRETCH, DuckActivity.PREEN, DuckActivity.DABBLE), seen);
    }

    @Test
    void aHitCancelsARunningActivityWithAnExitBlend() {
        ServerLevel level = TestGame.level();
        FriendlyAnimal duck = duck(level, 0.5, 64, 0.5);
        for (int t = 0; t < MAX_TICKS && !duck.getDuckActivityState().present(); t++) TestGame.tick(level, 1);
        DuckActivityState state = duck.getDuckActivityState();
        assertTrue(state.running(level.getGameTime()));

        assertTrue(duck.hurtServer(level, level.damageSources().source(DamageTypes.MAGIC), 0.5F));
        DuckActivityState cancelled = duck.getDuckActivityState();
        assertEquals(new DuckActivityState(state.activity(), state.started(), level.getGameTime()), cancelled);
        TestGame.tick(level, DuckActivityState.EXIT_TICKS);
        assertFalse(duck.getDuckActivityState().present(), "the exit blend ends after " + DuckActivityState.EXIT_TICKS + " ticks");
    }

    /**
     * A duck with a seeded random, loaded back from its own save with a fixed rest cooldown: the cooldown
     * and the first activity delay, drawn before the seed when it was made, repeat run to run (loading
     * draws the delay again).
     */
    private static FriendlyAnimal duck(ServerLevel level, double x, double y, double z) {
        FriendlyAnimal duck = TestGame.spawn(level, FriendlyAnimals.DUCK.get(), x, y, z);
        duck.getRandom().setSeed(Double.hashCode(x * 31 + z));
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        duck.saveWithoutId(output);
        CompoundTag saved = output.buildResult();
        saved.putInt("RestCooldown", 200);
        duck.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        return duck;
    }
}
