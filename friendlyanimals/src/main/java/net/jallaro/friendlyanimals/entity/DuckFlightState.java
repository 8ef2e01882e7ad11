/*
 * Immutable flight phase and start tick for a duck, turned into clip time for its animation.
 */
package net.jallaro.friendlyanimals.entity;

public record DuckFlightState(DuckFlightPhase phase, long started) {
	public static final int CLIP_TICKS = 8;
	public static final int MAX_METADATA_TICKS = 40;
	public static final DuckFlightState NONE = new DuckFlightState(DuckFlightPhase.NONE, 0L);

	public DuckFlightState {
		if (phase == null || started < 0L) {
			throw new IllegalArgumentException("Invalid duck flight snapshot");
		}
	}

	public static DuckFlightState fromNetwork(int id, long started) {
		DuckFlightPhase phase = DuckFlightPhase.fromId(id);
		// Unknown ids or negative ticks fall back to NONE instead of throwing in the constructor.
		return phase == DuckFlightPhase.NONE || started < 0L ? NONE
			: new DuckFlightState(phase, started);
	}

	public boolean present() {
		return this.phase != DuckFlightPhase.NONE;
	}

	public float elapsedSeconds(long now, float tickDelta) {
		if (!present() || now < this.started || now - this.started > MAX_METADATA_TICKS
			|| !Float.isFinite(tickDelta)) {
			return 0.0F;
		}
		// FLAP loops every 8 ticks and other phases hold at 8. For example, FLAP started at 100,
		// with now 110 and tickDelta 0.5, gives 10.5 % 8 = 2.5 ticks, which is 0.125 s.
		double elapsed = now - this.started + Math.clamp(tickDelta, 0.0, 1.0);
		double clip = this.phase == DuckFlightPhase.FLAP
			? elapsed % CLIP_TICKS : Math.min(elapsed, CLIP_TICKS);
		return (float) (clip / 20.0);
	}
}
