// Stand-in for Minecraft's Scoreboard: the teams of a level and which entry (player name or entity UUID) is on which.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByEntry = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        teamsByEntry.put(entry, team);
        return true;
    }

    public PlayerTeam getPlayersTeam(String entry) {
        return teamsByEntry.get(entry);
    }
}
