// Stand-in for Minecraft's Team: alliance and name tag rules of a scoreboard team.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    public abstract Visibility getNameTagVisibility();

    public abstract boolean canSeeFriendlyInvisibles();

    public boolean isAlliedTo(Team other) {
        return other != null && this == other;
    }

    public enum Visibility {
        ALWAYS,
        NEVER,
        HIDE_FOR_OTHER_TEAMS,
        HIDE_FOR_OWN_TEAM
    }
}
