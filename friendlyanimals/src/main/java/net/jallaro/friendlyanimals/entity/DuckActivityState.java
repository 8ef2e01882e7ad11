/*
 * An immutable snapshot of a duck activity's lifecycle: it runs for the activity's duration unless
 * cancelled, and after a cancel an exit blend of EXIT_TICKS follows. The constructor throws on
 * inconsistent values, while fromNetwork maps the same cases to NONE. sample turns the snapshot
 * and a partial tick into a clip time and blend weight, using a smootherstep ease for entry,
 * natural ending and cancellation.
 */
package net.jallaro.friendlyanimals.entity;

/**
 * Snapshot of a duck activity: its kind, start tick and cancel tick (-1 if not cancelled).
 */
public record DuckActivityState(DuckActivity activity, long started, long cancelled) {
    public static final int ENTRY_TICKS = 4;
    public static final int EXIT_TICKS = 6;
    public static final DuckActivityState NONE = new DuckActivityState(DuckActivity.NONE, 0L, -1L);

    public record Sample(String clip, float seconds, float weight) {
        public static final Sample NONE = new Sample("", 0f, 0f);
    }

    public DuckActivityState {
        if (activity == null || started < 0L || cancelled < -1L
                || (cancelled != -1L && (cancelled < started || cancelled - started > activity.durationTicks()))) {
            throw new IllegalArgumentException("Invalid duck activity snapshot");
        }
    }

    /**
     * Applies the constructor's rules but returns NONE instead of throwing, and also rejects the
     * NONE activity id.
     */
    public static DuckActivityState fromNetwork(int id, long started, long cancelled) {
        DuckActivity activity = DuckActivity.fromId(id);
        if (activity == DuckActivity.NONE || started < 0L || cancelled < -1L
                || (cancelled != -1L && (cancelled < started || cancelled - started > activity.durationTicks()))) {
            return NONE;
        }
        return new DuckActivityState(activity, started, cancelled);
    }

    public boolean present() { return activity != DuckActivity.NONE; }

    public boolean running(long now) {
        return present() && cancelled == -1L && now >= started && now - started < activity.durationTicks();
    }

    public boolean finished(long now) {
        // A start tick in the future counts as finished, so the goal clears such a state.
        if (!present() || now < started) return true;
        return cancelled == -1L
                ? now - started >= activity.durationTicks()
                : now - cancelled >= EXIT_TICKS;
    }

    public DuckActivityState cancel(long now) {
        // Only a running state can be cancelled. Otherwise the same instance is returned, which
        // the goal relies on to detect no change.
        return running(now) ? new DuckActivityState(activity, started, now) : this;
    }

    public Sample sample(long now, float partialTick) {
        if (!present() || now < started || !Float.isFinite(partialTick)) return Sample.NONE;
        // The partial tick is clamped to [0, 1], and a non-finite one yields Sample.NONE above.
        double elapsed = now - started + Math.clamp(partialTick, 0.0, 1.0);
        double clipTicks = Math.min(elapsed, activity.durationTicks());
        double weight;
        if (cancelled != -1L) {
            double atCancel = cancelled - started;
            clipTicks = Math.min(clipTicks, atCancel);
            double exit = elapsed - atCancel;
            // After a cancel the clip freezes at the cancel point and fades over EXIT_TICKS. For a
            // 40-tick clip cancelled at 20 and sampled at 23, the time is 1.0 s and the weight is
            // 1 × ease(0.5) = 0.5.
            weight = naturalWeight(clipTicks, activity.durationTicks()) * (1.0 - ease(exit / EXIT_TICKS));
        } else {
            weight = naturalWeight(clipTicks, activity.durationTicks());
        }
        // The weight is zero at the exact start or end and after a finished exit blend; all of
        // these return Sample.NONE.
        return weight <= 0.0 ? Sample.NONE
                : new Sample(activity.clip(), (float) (clipTicks / 20.0), (float) weight);
    }

    private static double naturalWeight(double elapsed, int duration) {
        // The weight ramps up over the first 4 ticks and down over the last 4. At tick 2 of 40 it
        // is ease(0.5) × 1 = 0.5.
        return ease(elapsed / ENTRY_TICKS) * ease((duration - elapsed) / ENTRY_TICKS);
    }

    private static double ease(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        // This is smootherstep, 6t⁵ − 15t⁴ + 10t³, which is flat at both ends; ease(0.5) = 0.5.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }
}
