/*
 * Lists the animation phases an animal can be in, each with an animation name, a default length in
 * ticks, whether it loops and whether it stops movement. Non-looping transitions chain to a
 * follow-up phase through automaticNext, ending in a stable rest or IDLE. Phases are looked up by
 * ordinal or by name, with IDLE as the fallback.
 */
package net.jallaro.friendlyanimals.entity;

public enum AnimalPhase {
	IDLE("idle", 80, true, false),
	WALK("walk", 20, true, false),
	EAT_START("eat_start", 15, false, true),
	EAT("eat", 40, true, true),
	EAT_END("eat_end", 15, false, true),
	SIT_DOWN("sit_down", 30, false, true),
	SITTING("sitting", 80, true, true),
	SIT_TO_STAND("sit_to_stand", 30, false, true),
	LIE_DOWN("lie_down", 35, false, true),
	LYING("lying", 80, true, true),
	LIE_TO_STAND("lie_to_stand", 35, false, true),
	SIT_TO_LIE("sit_to_lie", 30, false, true),
	LIE_TO_SIT("lie_to_sit", 30, false, true),
	FALL_ASLEEP("fall_asleep", 40, false, true),
	SLEEP("sleep", 80, true, true),
	WAKE_UP("wake_up", 30, false, true),
	WAKE_TO_STAND("wake_to_stand", 60, false, true),
	GROOM("groom", 50, false, true);

	/**
	 * Cached once so lookups avoid the array copy that values() makes on each call. Ids are
	 * ordinals, so reordering constants changes what a stored id decodes to.
	 */
	private static final AnimalPhase[] VALUES = values();

	private final String animationName;
	private final int durationTicks;
	private final boolean looping;
	private final boolean blocksMovement;

	AnimalPhase(String animationName, int durationTicks, boolean looping, boolean blocksMovement) {
		this.animationName = animationName;
		this.durationTicks = durationTicks;
		this.looping = looping;
		this.blocksMovement = blocksMovement;
	}

	public String animationName() { return animationName; }
	public int durationTicks() { return durationTicks; }
	public boolean looping() { return looping; }
	public boolean blocksMovement() { return blocksMovement; }
	public boolean isEating() { return this == EAT_START || this == EAT || this == EAT_END; }

	/**
	 * True for the sit, lie and sleep phases, including their transitions; eating and grooming
	 * also block movement but are excluded here.
	 */
	public boolean isResting() {
		return blocksMovement && !isEating() && this != GROOM;
	}

	public boolean isStableRest() {
		return this == SITTING || this == LYING || this == SLEEP;
	}

	/**
	 * Looping phases return themselves. For example, FALL_ASLEEP leads to SLEEP, and WAKE_UP leads
	 * to LYING rather than to standing.
	 */
	public AnimalPhase automaticNext() {
		return switch (this) {
			case EAT_START -> EAT;
			case EAT_END, SIT_TO_STAND, LIE_TO_STAND, WAKE_TO_STAND, GROOM -> IDLE;
			case SIT_DOWN, LIE_TO_SIT -> SITTING;
			case LIE_DOWN, SIT_TO_LIE, WAKE_UP -> LYING;
			case FALL_ASLEEP -> SLEEP;
			default -> this;
		};
	}

	/**
	 * Uses the default duration only; IDLE at 170 ticks wraps to 10 and gives 0.5 s.
	 */
	public float elapsedSeconds(long elapsedTicks) {
		long ticks = Math.max(0L, elapsedTicks);
		long displayed = looping ? ticks % durationTicks : Math.min(ticks, durationTicks);
		return displayed / 20.0F;
	}

	/**
	 * Out-of-range ids, including negatives, fall back to IDLE instead of throwing.
	 */
	public static AnimalPhase fromId(int id) {
		return id < 0 || id >= VALUES.length ? IDLE : VALUES[id];
	}

	/**
	 * Matches either the animation name or the constant name, ignoring case, so "sit_down" and
	 * "SIT_DOWN" both resolve. Unknown or null names give IDLE.
	 */
	public static AnimalPhase fromName(String name) {
		for (AnimalPhase phase : VALUES)
			if (phase.animationName.equalsIgnoreCase(name) || phase.name().equalsIgnoreCase(name))
				return phase;
		return IDLE;
	}
}
