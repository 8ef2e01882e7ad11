package net.jallaro.friendlyanimals.entity;

/**
 * Steps of the raccoon's food offering. The ordinal is the synced id, so the order is fixed.
 */
public enum RaccoonOfferingPhase {
    NONE,
    FIND,
    CARRY,
    PRESENT,
    TOSS;

    private static final RaccoonOfferingPhase[] VALUES = values();

    /** Out-of-range ids give NONE. */
    public static RaccoonOfferingPhase fromId(int id) {
        return id < 0 || id >= VALUES.length ? NONE : VALUES[id];
    }
}
