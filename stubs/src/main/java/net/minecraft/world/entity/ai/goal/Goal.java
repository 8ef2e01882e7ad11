// Stand-in for Minecraft's Goal: one behaviour a mob's GoalSelector starts, ticks and stops, with the
// control flags (MOVE, LOOK, JUMP, TARGET) it needs exclusively.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    /** Whether a goal of better priority may take this goal's flags while it runs. */
    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    /** Goals answering false are ticked every other selector tick (their delays are halved to match). */
    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    /** A delay in ticks expressed in this goal's own tick count. */
    protected int adjustedTickDelay(int ticks) {
        return requiresUpdateEveryTick() ? ticks : reducedTickDelay(ticks);
    }

    protected static int reducedTickDelay(int ticks) {
        return (ticks + 1) / 2;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
