/*
 * Flight animation phases, each naming a clip (empty for NONE). fromId maps an ordinal back and
 * sends out-of-range ids to NONE.
 */
package net.jallaro.friendlyanimals.entity;

public enum DuckFlightPhase {
    NONE(""),
    TAKEOFF("flight_takeoff"),
    FLAP("flight_flap"),
    LAND("flight_land");
    private final String clip;
    DuckFlightPhase(String clip){this.clip=clip;}
    public String clip(){return clip;}
    public static DuckFlightPhase fromId(int id){return id>=0&&id<values().length?values()[id]:NONE;}
}
