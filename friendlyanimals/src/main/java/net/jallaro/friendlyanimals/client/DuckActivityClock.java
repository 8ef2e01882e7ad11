/*
 * Smooths the activity clip sample drawn for one duck across frames. Each update samples the given
 * state; when the state changes or time runs backwards, it blends over 0.2 s from the last drawn
 * sample toward the new target. A first call, an age change or a gap of more than 0.5 s snaps
 * straight to the target instead.
 */
package net.jallaro.friendlyanimals.client;

import net.jallaro.friendlyanimals.entity.DuckActivityState;

public final class DuckActivityClock {
    private static final double RECONCILE_SECONDS = 0.2;

    private boolean initialized;
    private boolean baby;
    private boolean reconciling;
    private double previousSeconds;
    private double changedSeconds;
    private DuckActivityState key = DuckActivityState.NONE;
    private DuckActivityState.Sample source = DuckActivityState.Sample.NONE;
    private DuckActivityState.Sample drawn = DuckActivityState.Sample.NONE;

    public DuckActivityState.Sample update(
            DuckActivityState state, long gameTick, float partialTick, boolean isBaby, double seconds) {
        // A null state or non-finite time resets the clock, so the next valid call snaps.
        if (state == null || !Double.isFinite(seconds)) {
            this.initialized = false;
            return DuckActivityState.Sample.NONE;
        }
        DuckActivityState.Sample target = state.sample(gameTick, partialTick);
        // A present activity with zero weight still gets a held clip time, so a blend has a clip
        // and a position to use. For example, start 100, tick 130, partialTick 0.5 and duration 20
        // give min(30.5, 20) = 20 ticks, or 1.0 s. A cancelled activity is held at the tick it was
        // cancelled.
        if (state.present() && target.weight() == 0f) {
            double elapsed = gameTick < state.started() ? 0.0
                    : gameTick - state.started() + (Float.isFinite(partialTick) ? Math.clamp(partialTick, 0f, 1f) : 0.0);
            double clipTicks = state.cancelled() >= 0L ? state.cancelled() - state.started()
                    : Math.min(elapsed, (double) state.activity().durationTicks());
            target = new DuckActivityState.Sample(state.activity().clip(), (float) (clipTicks / 20.0), 0f);
        }
        // Start over on first use, when the age variant changes, or after a long gap between frames.
        if (!this.initialized || this.baby != isBaby
                || seconds - this.previousSeconds > 0.5) {
            this.initialized = true;
            this.baby = isBaby;
            this.changedSeconds = seconds;
            this.previousSeconds = seconds;
            this.key = state;
            this.reconciling = false;
            this.drawn = target;
            this.source = target;
            return this.drawn;
        }

        boolean changed = !state.equals(this.key);
        // Time running backwards also restarts the blend from whatever was last drawn.
        if (changed || seconds < this.previousSeconds) {
            this.source = this.drawn;
            this.key = state;
            this.changedSeconds = seconds;
            this.reconciling = true;
        }
        // If time did not advance, the last drawn sample is returned unchanged.
        if (seconds <= this.previousSeconds) {
            this.previousSeconds = seconds;
            return this.drawn;
        }
        this.previousSeconds = seconds;
        if (!this.reconciling) {
            this.drawn = target;
            return target;
        }

        // Blend progress runs from 0 to 1; for example, 0.05 s after a change gives u = 0.25.
        double u = Math.clamp((seconds - this.changedSeconds) / RECONCILE_SECONDS, 0.0, 1.0);
        if (u >= 1.0) {
            this.reconciling = false;
            this.drawn = target;
            return target;
        }
        float blend = ease(u);
        // With no source weight, the target fades in; the same clip interpolates time and weight;
        // an empty target fades the source out. Different clips fade the source out in the first
        // half and the target in during the second, so at u = 0.25 the source weight is 1 -
        // ease(0.5) = 0.5.
        if (this.source.weight() <= 0f) {
            this.drawn = weighted(target, blend);
        } else if (this.source.clip().equals(target.clip())) {
            this.drawn = new DuckActivityState.Sample(target.clip(),
                    this.source.seconds() + (target.seconds() - this.source.seconds()) * blend,
                    this.source.weight() + (target.weight() - this.source.weight()) * blend);
        } else if (target.clip().isEmpty()) {
            this.drawn = weighted(this.source, 1f - blend);
        } else if (u < 0.5) {
            this.drawn = weighted(this.source, 1f - ease(u * 2.0));
        } else {
            this.drawn = weighted(target, ease(u * 2.0 - 1.0));
        }
        return this.drawn;
    }

    /**
     * A weight of zero or less collapses to NONE instead of a zero-weight sample.
     */
    private static DuckActivityState.Sample weighted(DuckActivityState.Sample sample, float amount) {
        float weight = sample.weight() * amount;
        return weight <= 0f ? DuckActivityState.Sample.NONE
                : new DuckActivityState.Sample(sample.clip(), sample.seconds(), weight);
    }

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3 gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at
     * both ends.
     */
    private static float ease(double amount) {
        double t = Math.clamp(amount, 0.0, 1.0);
        return (float) (t * t * t * (t * (t * 6.0 - 15.0) + 10.0));
    }
}
