// Stand-in for Minecraft's GameTestSequence: ordered steps (wait until, execute, execute after, succeed) run tick by tick.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private final GameTestInfo info;
    private final List<Step> steps = new ArrayList<>();
    private int next;
    private long stepStartTick = -1;
    private GameTestException lastWaitFailure;

    /** A step runs once {@code delay} ticks after it became current; a retrying step runs again each tick until it stops failing. */
    private record Step(int delay, Runnable action, boolean retry) {
    }

    GameTestSequence(GameTestInfo info) {
        this.info = info;
    }

    public GameTestSequence thenWaitUntil(Runnable assertion) {
        steps.add(new Step(0, assertion, true));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(0, action, false));
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        steps.add(new Step(ticks, action, false));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(0, info::succeed, false));
    }

    GameTestException lastWaitFailure() {
        return lastWaitFailure;
    }

    /** Runs as many steps as can finish at this tick. */
    void tick(long now) {
        while (next < steps.size() && !info.isDone()) {
            Step step = steps.get(next);
            if (stepStartTick < 0) stepStartTick = now;
            if (now - stepStartTick < step.delay()) return;
            if (step.retry()) {
                try {
                    step.action().run();
                } catch (GameTestException failure) {
                    lastWaitFailure = failure;
                    return;
                }
            } else {
                step.action().run();
            }
            next++;
            stepStartTick = -1;
            lastWaitFailure = null;
        }
    }
}
