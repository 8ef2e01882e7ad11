// Stand-in for Minecraft's PlayerTeam: a named scoreboard team with its name tag and invisibility rules.
package net.minecraft.world.scores;

public class PlayerTeam extends Team {
    private final String name;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Visibility getNameTagVisibility() {
        return nameTagVisibility;
    }

    public void setNameTagVisibility(Visibility visibility) {
        nameTagVisibility = visibility;
    }

    @Override
    public boolean canSeeFriendlyInvisibles() {
        return seeFriendlyInvisibles;
    }

}
