// Stand-in for Minecraft's Screen: a menu screen, opened from a parent screen (nothing is shown).
package net.minecraft.client.gui.screens;

public class Screen {
    private final Screen parent;

    protected Screen(Screen parent) {
        this.parent = parent;
    }

    /** The screen to return to when this one closes, or null. */
    public Screen parent() {
        return parent;
    }
}
