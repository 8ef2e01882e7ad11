/*
 * Enumerates capybara animation phases, each with a clip name, a length in ticks, a looping flag
 * and a movement-blocking flag. automaticNext gives the settled phase that follows each one-shot
 * transition, such as SIT_DOWN to SITTING. elapsedSeconds turns a tick count into a clip time.
 * fromId and fromName decode stored or typed values, and both fall back to IDLE.
 */
package net.jallaro.friendlyanimals.entity;

public enum CapybaraPhase {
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
    FLOAT_START("float_start", 30, false, false),
    FLOAT("float", 60, true, false),
    FLOAT_END("float_end", 30, false, false);

    /**
     * fromId indexes this array by ordinal, so inserting or reordering constants changes which
     * phase a stored id decodes to.
     */
    private static final CapybaraPhase[] VALUES = values();

    private final String animationName;
    private final int durationTicks;
    private final boolean looping;
    private final boolean blocksMovement;

    CapybaraPhase(String animationName, int durationTicks, boolean looping, boolean blocksMovement) {
        this.animationName = animationName;
        this.durationTicks = durationTicks;
        this.looping = looping;
        this.blocksMovement = blocksMovement;
    }

    public String animationName() {
        return this.animationName;
    }

    public int durationTicks() {
        return this.durationTicks;
    }

    public boolean looping() {
        return this.looping;
    }

    public boolean blocksMovement() {
        return this.blocksMovement;
    }

    public boolean isEating() {
        return this == EAT_START || this == EAT || this == EAT_END;
    }

    public boolean isWaterPhase() {
        return this == FLOAT_START || this == FLOAT || this == FLOAT_END;
    }

    /**
     * The result is true for the sit, lie, sleep and wake phases. The float phases are excluded
     * because they do not block movement, and the eating phases are excluded explicitly.
     */
    public boolean isResting() {
        return this.blocksMovement && !this.isEating();
    }

    public boolean isStableRest() {
        return this == SITTING || this == LYING || this == SLEEP;
    }

    /**
     * Each non-looping phase has an explicit case here, and each looping phase falls to default
     * and maps to itself. WAKE_UP leads to LYING, not IDLE.
     */
    public CapybaraPhase automaticNext() {
        return switch (this) {
            case EAT_START -> EAT;
            case EAT_END, SIT_TO_STAND, LIE_TO_STAND, WAKE_TO_STAND, FLOAT_END -> IDLE;
            case SIT_DOWN, LIE_TO_SIT -> SITTING;
            case LIE_DOWN, SIT_TO_LIE, WAKE_UP -> LYING;
            case FALL_ASLEEP -> SLEEP;
            case FLOAT_START -> FLOAT;
            default -> this;
        };
    }

    public float elapsedSeconds(long elapsedTicks) {
        long nonNegative = Math.max(0L, elapsedTicks);
        // Negative ticks clamp to 0. Looping phases wrap and one-shot phases hold their last
        // frame: at 45 ticks, WALK (20) gives 5 ticks, or 0.25 s, and SIT_DOWN (30) gives 30
        // ticks, or 1.5 s.
        long wrapped = this.looping ? nonNegative % this.durationTicks : Math.min(nonNegative, this.durationTicks);
        return wrapped / 20.0F;
    }

    public static CapybaraPhase fromId(int id) {
        // Negative and too-large ids both yield IDLE.
        return id < 0 || id >= VALUES.length ? IDLE : VALUES[id];
    }

    public static CapybaraPhase fromName(String name) {
        for (CapybaraPhase phase : VALUES) {
            // Either the lowercase clip name or the constant name matches, ignoring case. A null
            // or unknown name matches nothing and yields IDLE.
            if (phase.animationName.equalsIgnoreCase(name) || phase.name().equalsIgnoreCase(name)) {
                return phase;
            }
        }
        return IDLE;
    }
}
