/*
 * Builds Friendly Animals GameTests on the native GameTest framework and supplies the helpers
 * their bodies call. create wraps each body so that, before it runs, the two server configs are
 * swapped for verified in-memory snapshots, the test world has two game rules turned off once, and
 * a wrapped helper is registered with its template bounds for entity lookups. select filters the
 * registered functions by a system property list and can install a reporter that writes XML
 * results and puts the original configs back when reporting finishes. The remaining helpers log in
 * a fixture player that checks its own teardown, read framework fields by type through reflection,
 * and log or assert entity state.
 */
package net.jallaro.friendlyanimals.testing;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.GlobalTestReporter;
import net.minecraft.gametest.framework.JUnitLikeTestReporter;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.gametest.framework.TestReporter;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.PlayerMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder: the three collections below are shared by every test in the JVM, and the
 * weak ones let finished helpers and unloaded levels drop out.
 */
public final class LegacyGameTestFactory {
    private static final String CASE_PROPERTY = "friendlyanimals.gametestCases";
    private static final String REPORT_PROPERTY = "friendlyanimals.gametestReport";
    /**
     * Caps how many IDs select accepts, and with the ID length limit it bounds the raw property at
     * 240 * 257 = 61680 characters.
     */
    private static final int MAX_REQUESTED_CASES = 240;
    /**
     * The 16-character prefix plus at most 240 path characters keeps every accepted ID at 256
     * characters or fewer, which the length check in select relies on.
     */
    private static final Pattern CANONICAL_CASE =
            Pattern.compile("friendlyanimals:[a-z0-9_.-]{1,240}");
    /**
     * Absolute, normalized report path recorded once the reporter is installed; any later call
     * must name the same path.
     */
    private static Path installedReport;
    private static final Logger LOGGER = LoggerFactory.getLogger(
            LegacyGameTestFactory.class);
    /**
     * Filled by the wrapper in create and read by getEntities; a helper missing here makes entity
     * lookups fail.
     */
    private static final Map<GameTestHelper, AABB> fixtureBounds = new WeakHashMap<>();
    /**
     * Membership means the game rules were already set for that level, so each level is prepared
     * at most once.
     */
    private static final Set<ServerLevel> preparedWorlds = Collections.newSetFromMap(
            new WeakHashMap<>());
    /**
     * Maps each swapped spec to the config that was live before its snapshot; insertion order is
     * kept so restores follow install order, and a non-empty map means snapshots are active.
     */
    private static final Map<ForgeConfigSpec, CommentedConfig> originalConfigs =
            new LinkedHashMap<>();

    private LegacyGameTestFactory() {
    }

    /**
     * The random UUID and the "fa-" name built from eight characters of a second UUID keep
     * repeated fixtures apart. Cleanup is attached to the test's listener before login, so login
     * failures and both test callbacks share the same guarded teardown.
     */
    public static ServerPlayer makeMockServerPlayerInLevel(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = new ServerPlayer(
                level.m_7654_(),
                level,
                new GameProfile(
                        UUID.randomUUID(),
                        "fa-" + UUID.randomUUID().toString().substring(0, 8)));
        // Kept in a local so the check after login can compare the exact coordinates.
        Vec3 intended = Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 1, 4)));
        player.m_146884_(intended);

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel stands in for a socket; its buffered messages must be released in
        // cleanup.
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        // Cleanup can be reached from two listener callbacks and from the catch block below; the
        // compare-and-set lets only the first call do any work.
        AtomicBoolean cleaned = new AtomicBoolean();
        Runnable cleanup = () -> {
            if (!cleaned.compareAndSet(false, true)) {
                return;
            }
            // Skipped when the player has no packet listener, so a partial login still tears down.
            if (player.f_8906_ != null && connection.m_129536_()) {
                player.f_8906_.m_9942_(Component.m_237113_(
                        "Friendly Animals fixture complete"));
            }
            // Each teardown step is guarded by its own state check so steps already done are not
            // repeated.
            if (!player.m_9232_()) {
                connection.m_129541_();
            }
            if (!player.m_213877_()) {
                player.m_146870_();
            }
            channel.finishAndReleaseAll();
            // These checks run inside cleanup, so a failed teardown condition is reported by the
            // helper; when cleanup runs from the catch block it is attached to the primary failure
            // instead.
            helper.m_277053_(
                    connection.m_129536_(),
                    "Fixture connection closes normally");
            helper.m_246336_(
                    player.m_9232_(),
                    "Fixture completes the ordinary disconnect handler");
            PlayerList players = level.m_7654_().m_6846_();
            helper.m_246336_(
                    players.m_11259_(player.m_20148_()) == null
                            && !players.m_11314_().contains(player),
                    "Fixture leaves both global player registrations");
            helper.m_277053_(
                    level.m_6907_().contains(player),
                    "Fixture leaves the level player list");
            helper.m_246336_(
                    level.m_8791_(player.m_20148_()) == null,
                    "Fixture leaves the level entity index");
            assertPlayerUntracked(helper, player);
        };
        // Of the three callbacks, two run cleanup and the first does nothing.
        testInfo(helper)
                .m_127624_(new GameTestListener() {
                    @Override
                    public void m_8073_(GameTestInfo testInfo) {
                    }

                    @Override
                    public void m_142378_(GameTestInfo testInfo) {
                        cleanup.run();
                    }

                    @Override
                    public void m_8066_(GameTestInfo testInfo) {
                        cleanup.run();
                    }
                });

        try {
            // Login goes through the server's player list with the embedded connection, so the
            // player gets the same registrations that cleanup later checks are gone.
            level.m_7654_().m_6846_().m_11261_(connection, player);
            player.m_143403_(GameType.SURVIVAL);
            // Login must not move the player away from the intended position set above.
            helper.m_246336_(
                    intended.equals(player.m_20182_()),
                    "Embedded login preserves the fixture position");
            return player;
        } catch (RuntimeException | Error primary) {
            try {
                cleanup.run();
            } catch (RuntimeException | Error cleanupFailure) {
                primary.addSuppressed(cleanupFailure);
            }
            throw primary;
        }
    }

    /**
     * Acts only when the level's server is a GameTestServer; Set.add returns false for a level
     * seen before, so its two rules are written once and the log line appears once per level.
     */
    private static void prepareFixtureWorld(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        if ((Object) level.m_7654_() instanceof GameTestServer && preparedWorlds.add(level)) {
            GameRules rules = level.m_46469_();
            rules.m_46170_(GameRules.f_46134_)
                    .m_46246_(false, level.m_7654_());
            rules.m_46170_(GameRules.f_46150_)
                    .m_46246_(false, level.m_7654_());
            LOGGER.info("Native GameTest world defaults restored: "
                    + "doMobSpawning=false, doWeatherCycle=false");
        }
    }

    /**
     * Synchronized with restoreFixtureConfigs so a snapshot swap and a restore never interleave.
     * For each spec it checks it is loaded, reads its live config by reflection, deep-copies it,
     * checks the copy against the spec, installs it, and checks every value reads the same. If the
     * second spec fails after the first was swapped, the catch puts the first back and clears the
     * map, so the next test retries both.
     */
    private static synchronized void prepareFixtureConfigs() {
        // The map is only left non-empty after both specs succeeded, so a later test skips
        // straight to its body.
        if (!originalConfigs.isEmpty()) {
            return;
        }
        try {
            for (var spec : List.of(FriendlyAnimalsConfig.SPEC, RaccoonFoodConfig.SPEC)) {
                if (!spec.isLoaded()) {
                    throw new IllegalStateException(
                            "Native fixtures require loaded server configuration");
                }
                // The snapshot is held in memory only, so it is never saved to disk.
                Config loadedConfig = readFieldByType(
                        spec,
                        ForgeConfigSpec.class,
                        Config.class);
                // The original must be commented because the copy carries its comments over.
                if (!(loadedConfig instanceof CommentedConfig original)) {
                    throw new IllegalStateException(
                            "Expected native commented server configuration");
                }
                // Values are read through the original before the swap so the loop below compares
                // old and new readings of the same ConfigValue objects.
                Map<ForgeConfigSpec.ConfigValue<?>, Object> values = new LinkedHashMap<>();
                collectConfigValues(spec.getValues(), values);
                CommentedConfig snapshot = copyConfig(original);
                // Verify the complete copied graph before it becomes active.
                if (!spec.isCorrect(snapshot)) {
                    throw new IllegalStateException(
                            "Loaded configuration snapshot violates its production spec");
                }
                // The original is recorded before setConfig so a mismatch thrown below still
                // restores this spec.
                originalConfigs.put(spec, original);
                spec.setConfig(snapshot);
                // Every ConfigValue must read the same value through the snapshot.
                values.forEach((value, expected) -> {
                    if (!Objects.equals(expected, value.get())) {
                        throw new IllegalStateException(
                                "Configuration snapshot changed " + value.getPath());
                    }
                });
                LOGGER.info("GameTest config snapshot retains {} loaded production values "
                        + "without file autosave", values.size());
            }
        } catch (RuntimeException | Error failure) {
            // A partial preparation is undone so the next test prepares from scratch.
            restoreFixtureConfigs();
            throw failure;
        }
    }

    /**
     * Walks the spec's value tree depth-first: ConfigValue leaves record their current value,
     * nested configs are descended into, and any other entry is ignored.
     */
    private static void collectConfigValues(
            UnmodifiableConfig values,
            Map<ForgeConfigSpec.ConfigValue<?>, Object> result) {
        for (Object value : values.valueMap().values()) {
            if (value instanceof ForgeConfigSpec.ConfigValue<?> configValue) {
                result.put(configValue, configValue.get());
            } else if (value instanceof UnmodifiableConfig child) {
                collectConfigValues(child, result);
            }
        }
    }

    private static CommentedConfig copyConfig(UnmodifiableConfig source) {
        CommentedConfig result = CommentedConfig.inMemory();
        // Passing the key as a one-element list keeps a key that contains dots as a single path
        // element instead of splitting it.
        source.valueMap().forEach((key, value) ->
                result.set(List.of(key), copyConfigValue(value)));
        if (source instanceof UnmodifiableCommentedConfig commented) {
            result.putAllComments(commented);
        }
        return result;
    }

    /**
     * Nested configs and lists are rebuilt so the snapshot shares no mutable container with the
     * original; other values are reused as they are. The stream's toList result cannot be
     * modified, so it is wrapped in a new ArrayList.
     */
    private static Object copyConfigValue(Object value) {
        if (value instanceof UnmodifiableConfig nested) {
            return copyConfig(nested);
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>(list.stream()
                    .map(LegacyGameTestFactory::copyConfigValue)
                    .toList());
        }
        return value;
    }

    /**
     * Puts each original config back in install order and empties the map, so the next
     * prepareFixtureConfigs takes fresh snapshots; with an empty map it does nothing.
     */
    private static synchronized void restoreFixtureConfigs() {
        originalConfigs.forEach(ForgeConfigSpec::setConfig);
        originalConfigs.clear();
    }

    /**
     * Writes one log line per call with the animal's state and, when a fixture player is given,
     * that player's flags and held items; with a null player the flags log false and both hands
     * log "none".
     */
    public static void traceAnimalState(
            GameTestHelper helper,
            Animal animal,
            Player fixturePlayer,
            String label) {
        // The types are tested in order and the first match wins; any other animal logs "vanilla".
        Object phase = animal instanceof FriendlyAnimal friendly
                ? friendly.getPhase()
                : animal instanceof Capybara capybara
                        ? capybara.getPhase()
                        : "vanilla";
        // Keeps only entries whose wrapped goal is a PanicGoal and formats each as its simple
        // class name followed by the two values labelled selector and goal.
        List<String> panic = animal.f_21345_.m_148105_().stream()
                .filter(goal -> goal.m_26015_() instanceof PanicGoal)
                .map(goal -> goal.m_26015_().getClass().getSimpleName()
                        + ":selector=" + goal.m_7620_()
                        + ":goal=" + ((PanicGoal) goal.m_26015_()).m_25703_())
                .toList();
        // The 30 placeholders are filled by the 30 arguments in order, so adding a field means
        // changing both lists together.
        LOGGER.info(
                "FIXTURE_GUARD label={} test={} tick={} type={} age={} phase={} "
                        + "health={}/{} alive={} removed={} ground={} water={} "
                        + "lava={} fire={} hurtTime={} invulnerableTime={} damage={} panic={} "
                        + "root={} motion={} box={} floor={} fluid={} "
                        + "playerShift={} playerCreative={} playerSpectator={} "
                        + "playerInvulnerable={} playerInstabuild={} "
                        + "mainHand={} offHand={}",
                label,
                testInfo(helper).m_127633_(),
                helper.m_177436_(),
                animal.m_6095_(),
                animal.m_146764_(),
                phase,
                animal.m_21223_(),
                animal.m_21233_(),
                animal.m_6084_(),
                animal.m_213877_(),
                animal.m_20096_(),
                animal.m_20069_(),
                animal.m_20077_(),
                animal.m_6060_(),
                animal.f_20916_,
                animal.f_19802_,
                animal.m_21225_(),
                panic,
                animal.m_20182_(),
                animal.m_20184_(),
                animal.m_20191_(),
                animal.m_9236_().m_8055_(animal.m_20183_().m_7495_()),
                animal.m_9236_().m_6425_(animal.m_20183_()),
                fixturePlayer != null && fixturePlayer.m_6144_(),
                fixturePlayer != null && fixturePlayer.m_7500_(),
                fixturePlayer != null && fixturePlayer.m_5833_(),
                fixturePlayer != null && fixturePlayer.m_150110_().f_35934_,
                fixturePlayer != null && fixturePlayer.m_150110_().f_35937_,
                fixturePlayer == null
                        ? "none"
                        : fixturePlayer.m_21120_(InteractionHand.MAIN_HAND),
                fixturePlayer == null
                        ? "none"
                        : fixturePlayer.m_21120_(InteractionHand.OFF_HAND));
    }

    public static void assertValueEqual(
            GameTestHelper helper,
            Object expected,
            Object actual,
            String message) {
        // Objects.equals makes two nulls count as equal; both values go into the message through
        // string concatenation, so null prints as "null".
        helper.m_246336_(
                Objects.equals(expected, actual),
                message + ": expected " + expected + ", got " + actual);
    }

    public static <T extends Entity> List<T> getEntities(GameTestHelper helper,
            EntityType<T> type) {
        // Only helpers made by the wrapper in create have bounds, so calling this with the
        // framework's own helper throws.
        AABB bounds = fixtureBounds.get(helper);
        if (bounds == null) {
            throw new IllegalStateException(
                    "Native test bounds were not captured before fixture edits");
        }
        return helper.m_177100_().m_142425_(type, bounds, Entity::m_6084_);
    }

    /**
     * The helper checks the size before indexing, so zero or two matches report "expected 1, got
     * 0" or "expected 1, got 2".
     */
    public static <T extends Entity> T findOneEntity(GameTestHelper helper,
            EntityType<T> type) {
        List<T> entities = getEntities(helper, type);
        assertValueEqual(helper, 1, entities.size(),
                "Exactly one matching entity is present");
        return entities.get(0);
    }

    public static DispenseItemBehavior dispenseBehavior(Item item) {
        // Looks for static fields whose type is assignable to Map on DispenserBlock itself, not
        // its superclasses.
        var fields = Arrays.stream(DispenserBlock.class.getDeclaredFields())
                .filter(field -> Modifier.isStatic(field.getModifiers())
                        && Map.class.isAssignableFrom(field.getType()))
                .toList();
        // The behavior registry is the only static map on the dispenser block.
        if (fields.size() != 1) {
            throw new IllegalStateException("Cannot uniquely locate the native dispenser registry");
        }
        try {
            Field registry = fields.get(0);
            // setAccessible lets the field be read even when it is not public; get(null) works
            // because the field is static.
            registry.setAccessible(true);
            Object result = ((Map<?, ?>) registry.get(null)).get(item);
            // A missing entry gives null, which fails this pattern match and ends in the exception
            // below.
            if (result instanceof DispenseItemBehavior behavior) {
                return behavior;
            }
            throw new IllegalStateException("No native dispenser behavior for " + item);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot inspect the native dispenser registry", exception);
        }
    }

    public static boolean isChunkTracked(ServerPlayer player) {
        // The PlayerMap is read from the first field of that type declared on ChunkMap, then asked
        // for the set kept for the player's current chunk.
        Object chunkMap = player.m_284548_().m_7726_().f_8325_;
        PlayerMap players = readFieldByType(chunkMap, ChunkMap.class, PlayerMap.class);
        ChunkPos position = player.m_146902_();
        return players.m_183926_(position.m_45588_()).contains(player);
    }

    /**
     * Used by the fixture cleanup to check the player has left chunk tracking.
     */
    public static void assertPlayerUntracked(
            GameTestHelper helper,
            ServerPlayer player) {
        helper.m_277053_(
                isChunkTracked(player),
                "Fixture leaves legacy chunk-tracking player registry");
    }

    public static Connection connection(ServerPlayer player) {
        // Reads the Connection held by the player's packet listener, since it is found by field
        // type rather than by name.
        return readFieldByType(player.f_8906_, ServerGamePacketListenerImpl.class, Connection.class);
    }

    /**
     * Matches the declared type exactly, so fields of a subtype or supertype are skipped, and only
     * fields declared on owner itself are searched. getDeclaredFields returns fields in no
     * particular order, so the result is fixed only when owner declares one field of that type.
     */
    private static <T> T readFieldByType(
            Object instance,
            Class<?> owner,
            Class<T> type) {
        try {
            // Reads the first field declared with exactly the requested type.
            for (Field field : owner.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return type.cast(field.get(instance));
                }
            }
            throw new IllegalStateException(owner.getName()
                    + " has no field of type " + type.getName());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot inspect native legacy fixture state", exception);
        }
    }

    public static GameTestInfo testInfo(GameTestHelper helper) {
        // GameTestHelper keeps its GameTestInfo in a field, which is read here by type.
        return readFieldByType(helper, GameTestHelper.class, GameTestInfo.class);
    }

    /**
     * Batch, path and template are all put in the friendlyanimals namespace; for path
     * "raccoon_snack" the test is named "friendlyanimals.raccoon_snack".
     */
    public static TestFunction create(
            String batch,
            String path,
            String template,
            int timeoutTicks,
            Consumer<GameTestHelper> body) {
        // The command name replaces the namespace colon with a dot.
        String functionName = id(path);
        return new TestFunction(
                id(batch),
                functionName.replace(':', '.'),
                id(template),
                Rotation.NONE,
                timeoutTicks,
                0L,
                true,
                helper -> {
                    // Order matters: configs and world rules are set up first, then the wrapped
                    // helper's bounds are stored before the body runs, because getEntities looks
                    // up the wrapped helper and not the framework's own.
                    prepareFixtureConfigs();
                    prepareFixtureWorld(helper);
                    LegacyTemplateGameTestHelper ownedHelper =
                            new LegacyTemplateGameTestHelper(testInfo(helper));
                    fixtureBounds.put(ownedHelper, ownedHelper.templateBounds());
                    body.accept(ownedHelper);
                });
    }

    /**
     * With no case list, every function is returned, but a report path alone is rejected. "ALL"
     * installs the reporter and keeps every function. Otherwise the list is validated in full
     * before the reporter is installed, and the result keeps the order of functions; a valid ID
     * that names no function just selects nothing.
     */
    public static List<TestFunction> select(List<TestFunction> functions) {
        String raw = System.getProperty(CASE_PROPERTY);
        if (raw == null) {
            if (System.getProperty(REPORT_PROPERTY) != null) {
                throw new IllegalArgumentException(
                        REPORT_PROPERTY + " requires an explicit " + CASE_PROPERTY + " list");
            }
            return functions;
        }
        if (raw.equals("ALL")) {
            configureNativeReporter();
            return functions;
        }
        // Each canonical ID is at most 256 characters plus one separator.
        if (raw.length() > MAX_REQUESTED_CASES * 257) {
            throw new IllegalArgumentException(CASE_PROPERTY + " exceeds the bounded case list");
        }
        // The limit of -1 keeps trailing empty entries, so "friendlyanimals:a," yields an empty ID
        // that fails the pattern instead of being dropped.
        String[] requested = raw.split(",", -1);
        if (requested.length > MAX_REQUESTED_CASES) {
            throw new IllegalArgumentException(CASE_PROPERTY + " accepts at most "
                    + MAX_REQUESTED_CASES + " cases");
        }
        Set<String> commandIds = new HashSet<>();
        for (String id : requested) {
            if (!CANONICAL_CASE.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid canonical GameTest ID: " + id);
            }
            // IDs are stored in the dotted form that create gives function names, so they compare
            // directly with the names in the filter below.
            if (!commandIds.add(id.replace(':', '.'))) {
                throw new IllegalArgumentException("Duplicate canonical GameTest ID: " + id);
            }
        }
        configureNativeReporter();
        return functions.stream()
                .filter(function -> commandIds.contains(function.m_128075_()))
                .toList();
    }

    /**
     * Without a report property nothing is installed, and the snapshot configs are then left in
     * place. Repeated calls with the same path return early; a different path throws. The file
     * must end in .xml, must not exist yet, and must sit in an existing directory.
     */
    private static synchronized void configureNativeReporter() {
        String raw = System.getProperty(REPORT_PROPERTY);
        if (raw == null) {
            return;
        }
        if (raw.isBlank()) {
            throw new IllegalArgumentException(REPORT_PROPERTY + " must name a new XML report");
        }
        Path destination = Path.of(raw).toAbsolutePath().normalize();
        if (installedReport != null) {
            if (!installedReport.equals(destination)) {
                throw new IllegalStateException(
                        "GameTest report destination changed after registration began");
            }
            return;
        }
        if (destination.getFileName() == null
                || !destination.getFileName().toString().endsWith(".xml")
                || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                || !Files.isDirectory(destination.getParent())) {
            throw new IllegalArgumentException(
                    "GameTest report needs a new .xml file in an existing directory: "
                            + destination);
        }
        try {
            // The anchored pattern replaces only the final suffix: "run.xml" becomes
            // "run.partial.xml" and "a.xml.xml" becomes "a.xml.partial.xml".
            Path partial = destination.resolveSibling(
                    destination.getFileName().toString()
                            .replaceFirst("\\.xml$", ".partial.xml"));
            if (Files.exists(partial, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException("Partial report must also name a new file: "
                        + partial);
            }
            JUnitLikeTestReporter nativeReporter =
                    new JUnitLikeTestReporter(destination.toFile());
            GlobalTestReporter.m_177655_(new TestReporter() {
                // completed counts results of both kinds; finished guards the final callback.
                private int completed;
                private boolean finished;

                // Writes the native reporter's current results in full to the partial file,
                // replacing the previous save.
                private void savePartial() {
                    try {
                        nativeReporter.m_177666_(partial.toFile());
                    } catch (TransformerException exception) {
                        throw new IllegalStateException(
                                "Cannot save partial native GameTest results", exception);
                    }
                }

                // This callback logs NATIVE_GAMETEST_FAILED and saves partial results after every
                // such test.
                @Override
                public void m_8014_(GameTestInfo testInfo) {
                    LOGGER.error("NATIVE_GAMETEST_FAILED "
                            + testInfo.m_127633_(), testInfo.m_127642_());
                    nativeReporter.m_8014_(testInfo);
                    completed++;
                    savePartial();
                }

                @Override
                public void m_142335_(GameTestInfo testInfo) {
                    nativeReporter.m_142335_(testInfo);
                    completed++;
                    // Save partial results after every tenth completed test.
                    if (completed % 10 == 0) {
                        savePartial();
                    }
                }

                @Override
                public void m_142411_() {
                    // Repeated calls return early, so the native final step and the config restore
                    // each happen at most once.
                    if (finished) {
                        return;
                    }
                    finished = true;
                    try {
                        nativeReporter.m_142411_();
                    } finally {
                        // Run exactly once at report completion, even if final serialization fails.
                        restoreFixtureConfigs();
                    }
                }
            });
            // Recorded only after registration succeeds, so a failed setup leaves a later call
            // free to try again.
            installedReport = destination;
        } catch (ParserConfigurationException exception) {
            throw new IllegalStateException("Cannot create native GameTest XML reporter",
                    exception);
        }
    }

    /**
     * Puts the path in the friendlyanimals namespace: "raccoon_snack" becomes
     * "friendlyanimals:raccoon_snack"; the ResourceLocation constructor rejects paths with invalid
     * characters.
     */
    private static String id(String path) {
        return new ResourceLocation("friendlyanimals", path).toString();
    }
}
