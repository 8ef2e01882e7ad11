/*
 * Builds GameTest functions in the friendlyanimals namespace and narrows a candidate list using
 * system properties. select reads a comma-separated list of canonical IDs or "ALL", checks count,
 * format and duplicates, and keeps candidates whose test name equals the ID with ':' turned into
 * '.', the form create assigns. When a report path is set, the global reporter is swapped once per
 * process for a JUnit-style XML reporter. A report path without an explicit case list is rejected.
 */
package net.jallaro.friendlyanimals.testing;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GlobalTestReporter;
import net.minecraft.gametest.framework.JUnitLikeTestReporter;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public final class LegacyGameTestFactory {
    private static final String CASE_PROPERTY = "friendlyanimals.gametestCases";
    private static final String REPORT_PROPERTY = "friendlyanimals.gametestReport";
    private static final int MAX_REQUESTED_CASES = 240;
    /**
     * The fixed prefix and a path with no ':' guarantee that mapping ':' to '.' never makes two
     * distinct IDs collide.
     */
    private static final Pattern CANONICAL_CASE = Pattern.compile(
            "friendlyanimals:[a-z0-9_.-]{1,240}");
    private static Path installedReport;

    private LegacyGameTestFactory() {}

    public static TestFunction create(
            String batchPath, String testPath, String structurePath, int maxTicks,
            Consumer<GameTestHelper> body) {
        String canonicalTestId = id(testPath);
        // The test name is the canonical ID with ':' as '.', e.g. testPath "breed_cow" gives
        // "friendlyanimals.breed_cow", which select matches against.
        return new TestFunction(
                id(batchPath), canonicalTestId.replace(':', '.'), id(structurePath),
                Rotation.NONE, maxTicks, 0L, true, body);
    }

    public static List<TestFunction> select(List<TestFunction> candidates) {
        String requested = System.getProperty(CASE_PROPERTY);
        if (requested == null) {
            if (System.getProperty(REPORT_PROPERTY) != null) {
                throw new IllegalArgumentException(
                        REPORT_PROPERTY + " requires an explicit " + CASE_PROPERTY + " list");
            }
            return candidates;
        }
        if (requested.equals("ALL")) {
            configureNativeReporter();
            return candidates;
        }
        // Each ID is at most 16 prefix characters plus 240 path characters, 256 in all, plus a
        // comma, so 240 IDs fit in 240 × 257 = 61,680 characters. Longer input is rejected before
        // splitting.
        if (requested.length() > MAX_REQUESTED_CASES * 257) {
            throw new IllegalArgumentException(CASE_PROPERTY + " exceeds the bounded case list");
        }
        // A limit of -1 keeps trailing empty strings, so "a," yields an empty ID that fails the
        // pattern instead of being dropped silently.
        String[] ids = requested.split(",", -1);
        if (ids.length > MAX_REQUESTED_CASES) {
            throw new IllegalArgumentException(
                    CASE_PROPERTY + " accepts at most " + MAX_REQUESTED_CASES + " cases");
        }
        Set<String> commandNames = new HashSet<>();
        for (String canonicalId : ids) {
            if (!CANONICAL_CASE.matcher(canonicalId).matches()) {
                throw new IllegalArgumentException("Invalid canonical GameTest ID: " + canonicalId);
            }
            if (!commandNames.add(canonicalId.replace(':', '.'))) {
                throw new IllegalArgumentException("Duplicate canonical GameTest ID: " + canonicalId);
            }
        }
        configureNativeReporter();
        // Requested IDs that match no candidate are dropped without error, so the result may be
        // empty.
        return candidates.stream().filter(test -> commandNames.contains(test.testName())).toList();
    }

    /**
     * Synchronized together with installedReport: the first successful call fixes the destination,
     * a later call with the same normalized path does nothing, and a different path throws.
     */
    private static synchronized void configureNativeReporter() {
        String requested = System.getProperty(REPORT_PROPERTY);
        if (requested == null) {
            return;
        }
        if (requested.isBlank()) {
            throw new IllegalArgumentException(REPORT_PROPERTY + " must name a new XML report");
        }
        // Absolute, normalized form makes "r.xml" and "./r.xml" compare equal.
        Path destination = Path.of(requested).toAbsolutePath().normalize();
        if (installedReport != null) {
            if (!installedReport.equals(destination)) {
                throw new IllegalStateException("GameTest report destination changed after registration began");
            }
            return;
        }
        // The name must end in .xml, nothing may already exist at the path (a symlink counts,
        // since links are not followed), and the parent must be an existing directory.
        if (destination.getFileName() == null
                || !destination.getFileName().toString().endsWith(".xml")
                || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                || !Files.isDirectory(destination.getParent())) {
            throw new IllegalArgumentException("GameTest report needs a new .xml file in an existing "
                    + "directory: " + destination);
        }
        try {
            GlobalTestReporter.replaceWith(new JUnitLikeTestReporter(destination.toFile()));
            // Recorded only after the reporter is installed, so a failed attempt leaves no
            // destination fixed.
            installedReport = destination;
        } catch (ParserConfigurationException failure) {
            throw new IllegalStateException("Cannot create native GameTest XML reporter", failure);
        }
    }

    private static String id(String path) {
        return ResourceLocation.fromNamespaceAndPath("friendlyanimals", path).toString();
    }
}
