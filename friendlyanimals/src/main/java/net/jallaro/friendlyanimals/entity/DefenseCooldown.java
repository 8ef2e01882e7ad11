/*
 * Tracks a cooldown as an absolute tick deadline, which start or restore sets and ready or
 * remaining check against the caller's current tick. A fresh instance reports ready.
 */
package net.jallaro.friendlyanimals.entity;

public final class DefenseCooldown {
    public static final int MAX_TICKS = 600;
    private long deadline;

    public boolean ready(long now) {
        return remaining(now) == 0;
    }

    public int remaining(long now) {
        if (deadline <= now) {
            return 0;
        }

        long ticks = deadline - now;
        if (ticks < 0L) {
            return MAX_TICKS;
        }

        return (int) Math.min((long) MAX_TICKS, ticks);
    }

    public void start(long now, int ticks) {
        restore(now, ticks);
    }

    public void restore(long now, int savedTicks) {
        // Clamps to 0..600, so saved 900 at now 100 gives deadline 700.
        int ticks = Math.max(0, Math.min(MAX_TICKS, savedTicks));
        deadline = now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks;
    }
}
