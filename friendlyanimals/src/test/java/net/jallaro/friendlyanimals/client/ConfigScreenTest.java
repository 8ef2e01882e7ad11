/*
 * Checks that the mod's registered IConfigScreenFactory builds a NeoForge ConfigurationScreen
 * bound to the mod and to the screen it was opened from.
 */
package net.jallaro.friendlyanimals.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** The client entry point registers a config screen factory that opens the mod's configs. */
class ConfigScreenTest {
    @Test
    void configScreenFactoryOpensAConfigurationScreenForTheModsConfigs() {
        // Takes the first loaded mod; the client start loads only this one.
        ModContainer mod = TestGame.start().mods().get(0);
        // Any screen can act as the parent. The test only checks that it is passed through
        // unchanged, by identity.
        Screen modList = new ConfigurationScreen(mod, null);

        Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, modList);

        ConfigurationScreen configScreen = assertInstanceOf(ConfigurationScreen.class, screen);
        assertSame(mod, configScreen.mod());
        assertSame(modList, configScreen.parent());
    }
}
