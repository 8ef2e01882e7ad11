// Stand-in for NeoForge's ConfigurationScreen: the generic config screen for one mod's configs (kept, not shown).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(parent);
        this.mod = mod;
    }

    /** The mod whose configs this screen edits. */
    public ModContainer mod() {
        return mod;
    }
}
