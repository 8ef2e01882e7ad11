package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: the launcher starts the program on each dist. The dedicated
 * server prints one line per registry (no renderers, tooltips or information pages). This JVM holds
 * the client start; the dedicated server starts in a child JVM, since a JVM starts only once.
 */
class StartTest {
    /** In registration order. */
    static final List<String> SPECIES = List.of("capybara", "raccoon", "red_panda", "gundi", "brown_bear", "squirrel",
            "deer", "otter", "duck", "skunk", "penguin", "owl", "seal", "opossum");
    /** The tab order: no squirrel, penguin last. */
    private static final List<String> TAB_EGGS = List.of("capybara_spawn_egg", "raccoon_spawn_egg", "red_panda_spawn_egg",
            "gundi_spawn_egg", "brown_bear_spawn_egg", "deer_spawn_egg", "otter_spawn_egg", "duck_spawn_egg",
            "skunk_spawn_egg", "owl_spawn_egg", "seal_spawn_egg", "opossum_spawn_egg", "penguin_spawn_egg");
    private static final List<String> ENTITY_IDS = SPECIES.stream().map(id -> "friendlyanimals:" + id).toList();
    private static final List<String> EGG_IDS = SPECIES.stream().map(id -> "friendlyanimals:" + id + "_spawn_egg").toList();
    /** Ambient, hurt and death sounds for each of the fourteen species. */
    private static final int SOUNDS = 14 * 3;

    @Test
    void clientStartLoadsTheMod() {
        StandInLauncher.Game game = TestGame.start();
        assertEquals(Dist.CLIENT, game.dist());
        assertEquals(List.of("friendlyanimals"), game.mods().stream().map(ModContainer::getModId).toList());
    }

    @Test
    void dedicatedServerStartPrintsOneLinePerRegistry(@TempDir Path run) {
        List<String> printed = startInChildJvm(List.of(), StandInLauncher.class, "DEDICATED_SERVER", run.toString());
        assertLinesMatch(List.of(
                "Started DEDICATED_SERVER with [friendlyanimals]",
                "entity types: " + ENTITY_IDS,
                "attributes: 14 entity types",
                "items: " + EGG_IDS,
                "tab minecraft:spawn_eggs: \\[.*" + Pattern.quote(String.join(", ", TAB_EGGS)) + ".*\\]",
                "tab friendlyanimals:friendly_animals: " + TAB_EGGS,
                "sounds: " + SOUNDS,
                "effects: [friendlyanimals:skunk_scent]",
                "config: " + run.resolve("config/friendlyanimals-server.toml") + " (SYNCED, loaded true)",
                "config: " + run.resolve("config/friendlyanimals-raccoon-food-server.toml") + " (SYNCED, loaded true)",
                "biome modifiers: 14",
                "renderers: 0",
                "jade: 2 data providers, 0 tooltip providers",
                "jei: 0 information pages",
                "game tests registered: 0"), printed);
        assertTrue(Files.exists(run.resolve("config/friendlyanimals-server.toml")));
    }

    /**
     * Runs {@code mainClass} in a child JVM on this JVM's class path with the given JVM flags,
     * asserts that it exits 0 and returns the lines it printed.
     */
    static List<String> startInChildJvm(List<String> jvmFlags, Class<?> mainClass, String... args) {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmFlags);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        try {
            Path log = Files.createTempFile("friendlyanimals-child", ".log");
            Process process = new ProcessBuilder(command).redirectError(log.toFile()).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            String errors = Files.readString(log);
            Files.delete(log);
            assertEquals(0, exit, output + errors);
            return output.lines().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
