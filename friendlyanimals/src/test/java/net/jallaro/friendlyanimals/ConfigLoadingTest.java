/*
 * Checks the mod's two config files: both are registered as SYNCED in a fixed order, both are
 * written to the run folder with their defaults, and the config accessors return values derived
 * from those defaults. It then edits the server file on disk, reloads its spec and checks that the
 * derived values follow the edit. The file and spec are put back in a finally block, so later
 * tests that read the same static config see the defaults again.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** Both SYNCED configs are registered, written with defaults and read back. */
class ConfigLoadingTest {
    @Test
    void configsAreWrittenWithDefaultsAndAChangedValueIsReadBack() throws Exception {
        // The first mod in the started game's list is taken as this mod, and its configs are
        // checked by file name in registration order.
        ModContainer mod = TestGame.start().mods().get(0);
        List<ModConfig> configs = mod.getConfigs();
        assertEquals(List.of("friendlyanimals-server.toml", "friendlyanimals-raccoon-food-server.toml"),
                configs.stream().map(ModConfig::getFileName).toList());
        assertTrue(configs.stream().allMatch(config -> config.getType() == ModConfig.Type.SYNCED));

        Path server = TestGame.RUN_FOLDER.resolve("config/friendlyanimals-server.toml");
        String written = Files.readString(server);
        assertTrue(written.contains("[species.capybara]") && written.contains("maxNearbyAnimals = 48"), written);
        assertTrue(Files.readString(TestGame.RUN_FOLDER.resolve("config/friendlyanimals-raccoon-food-server.toml"))
                .contains("cooldownSeconds = 600"));
        assertTrue(FriendlyAnimalsConfig.CAPYBARA.isEnabled());
        assertFalse(FriendlyAnimalsConfig.SQUIRREL.isEnabled());
        // Default weight 4 times the default multiplier 2.0.
        assertEquals(8, FriendlyAnimalsConfig.CAPYBARA.naturalSpawnWeight());
        assertEquals(12_000, RaccoonFoodConfig.cooldownTicks());

        try {
            // The plain text replacements only work if the written file holds exactly these "key =
            // value" forms. replaceFirst changes only the first maxGroupSize line, which the
            // capybara assertion below expects to be the capybara's.
            Files.writeString(server, written.replace("naturalSpawnWeightMultiplier = 2.0", "naturalSpawnWeightMultiplier = 0.25")
                    .replaceFirst("maxGroupSize = 3", "maxGroupSize = 1"));
            // Writing the file alone is not what the assertions rely on; loading the spec from the
            // path is what makes the accessors return the edited values.
            configs.get(0).getSpec().load(server);
            // 4 x 0.25 = 1; a max below the min yields the min.
            assertEquals(1, FriendlyAnimalsConfig.CAPYBARA.naturalSpawnWeight());
            // With the capybara minimum of 2, a maximum of 1 comes back as 2.
            assertEquals(2, FriendlyAnimalsConfig.CAPYBARA.maximumGroupSize());
        } finally {
            // Restoring the original text and reloading brings the weight back to 4 x 2.0 = 8,
            // which the last assertion checks.
            Files.writeString(server, written);
            configs.get(0).getSpec().load(server);
        }
        assertEquals(8, FriendlyAnimalsConfig.CAPYBARA.naturalSpawnWeight());
    }
}
