// Stand-in for Minecraft's GameTestInfo: one test's level, origin and clock, its scheduled callbacks, listeners and outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The test's tick is the level's game time minus the game time when the test began. Whoever runs
 * the test advances the level and then calls {@link #tick()}, which runs the callbacks that are due.
 * The actions handed to {@link #runAtEnd} run when the test ends, however it ends.
 */
public class GameTestInfo {
    private final ServerLevel level;
    private final BlockPos origin;
    private final int maxTicks;
    private final long startGameTime;
    private final GameTestRunner runner = new GameTestRunner();
    private final List<GameTestListener> listeners = new ArrayList<>();
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Runnable> atEnd = new ArrayList<>();
    private boolean done;
    private Throwable error;

    private record Scheduled(long tick, Runnable action) {
    }

    public GameTestInfo(ServerLevel level, BlockPos origin, int maxTicks) {
        this.level = level;
        this.origin = origin;
        this.maxTicks = maxTicks;
        this.startGameTime = level.getGameTime();
    }

    ServerLevel level() {
        return level;
    }

    BlockPos origin() {
        return origin;
    }

    long getTick() {
        return level.getGameTime() - startGameTime;
    }

    void runAtTickTime(long tick, Runnable action) {
        scheduled.add(new Scheduled(tick, action));
    }

    void onEachTick(Runnable action) {
        eachTick.add(action);
    }

    void runAtEnd(Runnable action) {
        atEnd.add(action);
    }

    GameTestSequence createSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void addListener(GameTestListener listener) {
        listeners.add(listener);
    }

    public boolean isDone() {
        return done;
    }

    /** Why the test failed; null while it runs and once it passed. */
    public Throwable getError() {
        return error;
    }

    /** Runs what is due at the current tick; a thrown failure fails the test, and so does running out of time. */
    public void tick() {
        if (done) return;
        long now = getTick();
        try {
            for (Scheduled entry : List.copyOf(scheduled)) {
                if (entry.tick() <= now && !done) {
                    scheduled.remove(entry);
                    entry.action().run();
                }
            }
            for (Runnable action : List.copyOf(eachTick)) {
                if (!done) action.run();
            }
            for (GameTestSequence sequence : List.copyOf(sequences)) {
                if (!done) sequence.tick(now);
            }
        } catch (RuntimeException failure) {
            fail(failure);
            return;
        }
        if (!done && now >= maxTicks) {
            String reason = "Timed out after " + maxTicks + " ticks";
            for (GameTestSequence sequence : sequences) {
                if (sequence.lastWaitFailure() != null) reason += ": " + sequence.lastWaitFailure().getMessage();
            }
            fail(new GameTestException(reason));
        }
    }

    void succeed() {
        end(null);
    }

    public void fail(Throwable failure) {
        end(failure);
    }

    /** The first end counts: the end actions run (one that throws fails the test), then the listeners hear the outcome. */
    private void end(Throwable failure) {
        if (done) return;
        done = true;
        error = failure;
        for (Runnable action : atEnd) {
            try {
                action.run();
            } catch (RuntimeException thrown) {
                if (error == null) error = thrown;
            }
        }
        for (GameTestListener listener : List.copyOf(listeners)) {
            if (error == null) listener.testPassed(this, runner);
            else listener.testFailed(this, runner);
        }
    }
}
