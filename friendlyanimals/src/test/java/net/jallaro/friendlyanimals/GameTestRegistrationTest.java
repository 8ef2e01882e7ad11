/*
 * Starts the program in a child JVM with chosen system-property flags and reads the lines that JVM
 * prints. The nested entry classes either print the id of each registered game test behind a fixed
 * prefix, or run the population tests and print each result. The parent keeps only the prefixed
 * lines as test ids, and other output, such as the registered-count line, is checked on its own.
 * Because the flags are read at start-up, every flag setting needs a separate child run, and each
 * run gets its own temporary folder.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game tests register on RegisterGameTestsEvent only when their JVM flags are set, and the
 * start runs them. The flags are read while the mod is constructed, so each setting starts the
 * program in its own JVM.
 */
class GameTestRegistrationTest {
    /**
     * Marks the lines that carry a test id. testIds strips the prefix and leaves "namespace:path".
     */
    private static final String PREFIX = "game test: ";

    @Test
    void gameTestsRegisterOnlyWithTheGameTestsFlag(@TempDir Path run) {
        // With no flags, the count line must say 0 and no id lines may appear.
        List<String> without = start(List.of(), run.resolve("without"));
        assertTrue(without.contains("game tests registered: 0"), String.join("\n", without));
        assertEquals(List.of(), testIds(without));

        List<String> with = start(List.of("-Dfriendlyanimals.gametests=true"), run.resolve("with"));
        List<String> ids = testIds(with);
        // The printed count must equal the number of id lines, so every registered test was
        // printed.
        assertTrue(with.contains("game tests registered: " + ids.size()), String.join("\n", with));
        // LocalAnimalPopulationGameTests among many others.
        assertTrue(ids.containsAll(List.of("friendlyanimals:population_cap_refuses_at_maximum",
                "friendlyanimals:population_count_stops_early")), ids.toString());
        // The lower bound of 100 tells the full set apart from a run that registers only a few
        // tests.
        assertTrue(ids.size() > 100, ids.toString());
        // The suites behind their own flags stay out.
        assertTrue(ids.stream().noneMatch(id -> id.matches("friendlyanimals:(expansion11_|personality12_|care12_|traits13_|release_).*")),
                ids.toString());
    }

    @Test
    void eachSuiteFlagRegistersItsOwnTestsWithoutTheGameTestsFlag(@TempDir Path run) {
        // Five prefixes are expected from four flags. No flag named after care12_ is passed, yet
        // its tests must still appear.
        List<String> ids = testIds(start(List.of("-Dfriendlyanimals.expansion11Tests=true",
                "-Dfriendlyanimals.personality12Tests=true", "-Dfriendlyanimals.traits13Tests=true",
                "-Dfriendlyanimals.defaultSmoke=true"), run));
        for (String suite : List.of("expansion11_", "personality12_", "care12_", "traits13_", "release_default_scope")) {
            assertTrue(ids.stream().anyMatch(id -> id.startsWith("friendlyanimals:" + suite)), suite + " in " + ids);
        }
        // allMatch shows that, without the general flag, no test outside these suites is
        // registered.
        assertTrue(ids.stream().allMatch(id -> id.matches("friendlyanimals:(expansion11_|personality12_|care12_|traits13_|release_).*")),
                ids.toString());
    }

    @Test
    void theStartRunsLocalAnimalPopulationGameTestsAndTheyPass(@TempDir Path run) {
        // Runs the population tests in a child dedicated-server JVM. Each result line ends with
        // the result's failure, and "null" there means no failure was recorded.
        List<String> printed = StartTest.startInChildJvm(List.of("-Dfriendlyanimals.gametests=true"),
                RunPopulationGameTests.class, "DEDICATED_SERVER", run.toString());
        assertEquals(List.of("LocalAnimalPopulationGameTests population_cap_refuses_at_maximum: null",
                "LocalAnimalPopulationGameTests population_count_stops_early: null"), printed);
    }

    /**
     * Runs PrintGameTests as the child's main class, passing the dist name and the run folder as
     * its two arguments.
     */
    private static List<String> start(List<String> flags, Path runFolder) {
        return StartTest.startInChildJvm(flags, PrintGameTests.class, "DEDICATED_SERVER", runFolder.toString());
    }

    private static List<String> testIds(List<String> printed) {
        return printed.stream().filter(line -> line.startsWith(PREFIX)).map(line -> line.substring(PREFIX.length())).toList();
    }

    /** The child JVM's entry: the launcher's own start and report, then the id of each registered game test. */
    public static final class PrintGameTests {
        public static void main(String[] args) {
            // args[0] must name a Dist constant and args[1] the run folder. The same arguments go
            // to the launcher's main before start is called with them.
            StandInLauncher.main(args);
            StandInLauncher.start(Dist.valueOf(args[0]), Path.of(args[1])).gameTests().getTests().keySet()
                    .forEach(id -> System.out.println(PREFIX + id));
        }
    }

    /** The child JVM's entry: the start, then LocalAnimalPopulationGameTests through the launcher's runner. */
    public static final class RunPopulationGameTests {
        public static void main(String[] args) {
            // The tests are copied into a LinkedHashMap so entries can be removed while the
            // iteration order is kept. That order decides the order of the printed results the
            // parent compares.
            Map<Identifier, FunctionGameTestInstance> suite = new LinkedHashMap<>(
                    StandInLauncher.start(Dist.valueOf(args[0]), Path.of(args[1])).gameTests().getTests());
            // Only the path is tested for the "population_" start; the namespace is not checked.
            suite.keySet().removeIf(id -> !id.getPath().startsWith("population_"));
            StandInLauncher.runGameTests(suite).forEach(result ->
                    System.out.println(result.testClass() + " " + result.name() + ": " + result.failure()));
        }
    }
}
