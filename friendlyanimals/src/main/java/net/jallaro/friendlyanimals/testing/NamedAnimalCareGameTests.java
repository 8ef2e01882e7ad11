/*
 * Registers three game tests, gated by a system property, that drive real player item interactions
 * against ten mod animal species and check naming, save/load and transfer, and control cases
 * (cancelled events, spectators, disabled species). The static block collects the test bodies into
 * a deferred test-function registry. register attaches that registry and a listener that binds
 * each body to an empty environment and a shared structure. Each body creates one mock
 * ServerPlayer through player(), loops over species and ages, spawns a fresh animal per case and
 * discards it in a finally block, then removes the player through cleanupPlayer before calling
 * succeed.
 */
package net.jallaro.friendlyanimals.testing;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Ten-species vanilla-care proof; interactions use real mock-player item paths without new rules. */
@SuppressWarnings("null")
public final class NamedAnimalCareGameTests {
    /**
     * Deferred registry of test bodies under the friendlyanimals namespace; test() fills it during
     * class initialization, but it only reaches the game once register attaches it to the mod bus.
     */
    private static final DeferredRegister<java.util.function.Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * Holders in registration order; registerTests walks this list, and the holders only resolve
     * after FUNCTIONS has been registered on the bus.
     */
    private static final List<DeferredHolder<
        java.util.function.Consumer<GameTestHelper>,
        java.util.function.Consumer<GameTestHelper>>> TESTS = new ArrayList<>();
    static {
        // Each name becomes the registry path of the body and, through getId in registerTests, the
        // id of its game test.
        test("vanilla_name_tags_all_species_ages_hands_modes", NamedAnimalCareGameTests::names);
        test("named_animal_save_growth_restore_and_validation", NamedAnimalCareGameTests::persistence);
        test("vanilla_name_tags_cancellation_spectator_disabled_species", NamedAnimalCareGameTests::controls);
    }
    private NamedAnimalCareGameTests() {
    }
    /**
     * The supplier returns the same body instance every time; the holder is kept so registerTests
     * can reuse its id and key.
     */
    private static void test(String name, java.util.function.Consumer<GameTestHelper> body) {
        TESTS.add(FUNCTIONS.register(name, () -> body));
    }
    /**
     * Boolean.getBoolean is true only when the system property holds "true" in any case, so a
     * missing property leaves both the registry and the listener unattached and no test functions
     * exist.
     */
    public static void register(IEventBus bus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests")) {
            return;
        }
        FUNCTIONS.register(bus);
        bus.addListener(NamedAnimalCareGameTests::registerTests);
    }
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }
    private static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf over zero definitions adds no environment conditions of its own; one instance
        // is shared by every registered test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
            id("named_animal_care_environment"),
            new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
        for (DeferredHolder<java.util.function.Consumer<GameTestHelper>,
            java.util.function.Consumer<GameTestHelper>> test : TESTS) {
            // All three tests use the same structure and timing values; only the function key and
            // id differ between them.
            event.registerTest(test.getId(), new FunctionGameTestInstance(
                test.getKey(),
                new TestData(environment, id("capybara_test_pen"), 100, 0, true)));
        }
    }
    /**
     * Fixed list of ten entity types, capybara first, that sets the outer loop order of every
     * test; previouslyJoined and appearance cast any entry that is not a FriendlyAnimal to
     * Capybara, so an entry of another class would throw there.
     */
    private static List<EntityType<? extends Animal>> types() {
        return List.of(
            FriendlyAnimals.CAPYBARA.get(),
            FriendlyAnimals.RACCOON.get(),
            FriendlyAnimals.RED_PANDA.get(),
            FriendlyAnimals.GUNDI.get(),
            FriendlyAnimals.BROWN_BEAR.get(),
            FriendlyAnimals.SQUIRREL.get(),
            FriendlyAnimals.DEER.get(),
            FriendlyAnimals.OTTER.get(),
            FriendlyAnimals.DUCK.get(),
            FriendlyAnimals.SKUNK.get());
    }

    /**
     * Joins a mock player through the server's ordinary login path at relative block (4, 1, 4),
     * one block from where spawn places animals; a random UUID gives each fixture its own identity
     * in the player list.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
            new com.mojang.authlib.GameProfile(UUID.randomUUID(), "care-test-player"),
            false);
        ServerPlayer player = new ServerPlayer(
            level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
        // The position is set before placeNewPlayer so the login places the player in the pen, and
        // the assertion below checks that login did not move it.
        Vec3 testPosition = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4)));
        player.setPos(testPosition);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the EmbeddedChannel with the connection as its handler gives the connection a
        // live channel to send through; the channel reference is not kept because nothing else
        // uses it.
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        // If the mode or position checks fail, the half-built fixture is removed before rethrowing
        // so no player stays on the server; a cleanup failure is added as suppressed so the first
        // failure stays the one reported.
        try {
            setMode(helper, player, mode);
            helper.assertTrue(testPosition.equals(player.position()),
                "Ordinary login must retain the intended test position");
            return player;
        } catch (RuntimeException | Error failure) {
            try {
                cleanupPlayer(helper, player);
            } catch (RuntimeException | Error cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }
    /**
     * Switches the mode and then checks that five views of it agree: the stored mode, the
     * game-mode controller, and the spectator, creative and infinite-materials predicates. The
     * names test depends on the last check because its tag counts assume creative never consumes.
     */
    private static void setMode(GameTestHelper helper, ServerPlayer player, GameType mode) {
        player.setGameMode(mode);
        helper.assertTrue(player.gameMode() == mode, "Fixture must report the requested game mode: " + mode);
        helper.assertTrue(player.gameMode.getGameModeForPlayer() == mode,
            "Game-mode controller must agree: " + mode);
        helper.assertTrue(player.isSpectator() == (mode == GameType.SPECTATOR),
            "Spectator predicate must agree: " + mode);
        helper.assertTrue(player.isCreative() == (mode == GameType.CREATIVE),
            "Creative predicate must agree: " + mode);
        helper.assertTrue(player.hasInfiniteMaterials() == (mode == GameType.CREATIVE),
            "Material consumption must agree: " + mode);
    }
    /**
     * Disconnects, discards the entity if disconnect left it in place, then asserts the player is
     * gone from the connection, the player list by UUID and by collection, the level's player
     * list, entity lookup, and chunk tracking. Runs from each test's outer finally and from
     * player() on failure.
     */
    private static void cleanupPlayer(GameTestHelper helper, ServerPlayer player) {
        player.connection.disconnect(Component.literal("Named animal care fixture complete"));
        if (!player.isRemoved()) {
            player.discard();
        }
        helper.assertFalse(player.connection.getConnection().isConnected(),
            "Mock connection must close normally");
        helper.assertTrue(player.hasDisconnected(), "Mock must complete the ordinary disconnect handler");
        helper.assertTrue(helper.getLevel().getServer().getPlayerList()
                .getPlayer(player.getUUID()) == null,
            "Mock UUID must leave the global player list");
        helper.assertFalse(helper.getLevel().getServer().getPlayerList().getPlayers().contains(player),
            "Mock session must leave the global player collection");
        helper.assertFalse(helper.getLevel().players().contains(player), "Mock must leave the level player list");
        helper.assertTrue(helper.getLevel().getEntities().get(player.getUUID()) == null,
            "Mock UUID must leave world tracking");
        helper.assertTrue(player.getChunkTrackingView() == ChunkTrackingView.EMPTY,
            "Mock must release its chunk tracking view");
    }
    /**
     * Spawns at relative (4, 1, 5) with AI off so the animal stays beside the player; a baby gets
     * age -24000, an adult 0. The removed check catches a spawn that the level rejected at once.
     */
    private static Animal spawn(GameTestHelper helper, EntityType<? extends Animal> type, boolean baby) {
        Animal animal = helper.spawn(type, 4, 1, 5);
        animal.setNoAi(true);
        animal.setAge(baby ? -24_000 : 0);
        helper.assertFalse(animal.isRemoved(), "Care fixture must be admitted: " + type);
        return animal;
    }
    /**
     * Puts the given stack in the chosen hand, replacing what was there, and runs the player's
     * entity interaction with Vec3.ZERO as the hit location; callers read consumption from the
     * stack object they passed in.
     */
    private static InteractionResult click(
        ServerPlayer player, Animal animal, InteractionHand hand, ItemStack held) {
        player.setItemInHand(hand, held);
        return player.interactOn(animal, hand, Vec3.ZERO);
    }
    /**
     * Sets CUSTOM_NAME even for Component.empty(), so an empty-named tag still differs from a
     * plain new name tag, which has no such component.
     */
    private static ItemStack nameTag(Component name, int count) {
        ItemStack tag = new ItemStack(Items.NAME_TAG, count);
        tag.set(DataComponents.CUSTOM_NAME, name);
        return tag;
    }
    /**
     * FriendlyAnimal instances answer directly; every other animal is cast to Capybara, so a type
     * outside those two throws ClassCastException.
     */
    private static boolean previouslyJoined(Animal animal) {
        return animal instanceof FriendlyAnimal friendly
            ? friendly.hasPreviouslyJoinedWorld()
            : ((Capybara) animal).hasPreviouslyJoinedWorld();
    }
    /**
     * Same dispatch as previouslyJoined, reading the appearance value used to compare copies of
     * one animal.
     */
    private static int appearance(Animal animal) {
        return animal instanceof FriendlyAnimal friendly
            ? friendly.getAppearance()
            : ((Capybara) animal).getAppearance();
    }
    /**
     * Covers 10 species, 2 ages, 2 modes and 2 hands, so 80 fresh animals are named with one
     * reused player; clearing the inventory each round keeps stacks from earlier rounds out of the
     * hands.
     */
    private static void names(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        try {
            for (EntityType<? extends Animal> type : types()) {
                for (boolean baby : new boolean[] {false, true}) {
                    for (GameType mode : new GameType[] {GameType.SURVIVAL, GameType.CREATIVE}) {
                        for (InteractionHand hand : InteractionHand.values()) {
                            player.getInventory().clearContent();
                            setMode(helper, player, mode);
                            Animal animal = spawn(helper, type, baby);
                            try {
                                int originalAge = animal.getAge();
                                float originalHealth = animal.getHealth();
                                // The name mixes an emoji, CJK text and two styles, so the
                                // equality checks cover full component retention and not just
                                // plain text.
                                Component first = Component.literal("Pip 🐾 日本語").withStyle(
                                    ChatFormatting.AQUA, ChatFormatting.ITALIC);
                                ItemStack tags = nameTag(first, 4);
                                helper.assertTrue(click(player, animal, hand, tags).consumesAction(),
                                    "Named tag must be handled: " + type);
                                // Survival count trace: 4 goes to 3 on the first name, 2 on the
                                // same name again, and 1 on the rename; in creative it stays 4 at
                                // each step.
                                helper.assertValueEqual(mode == GameType.CREATIVE ? 4 : 3, tags.getCount(),
                                    "First-name exact tag count");
                                helper.assertTrue(first.equals(animal.getCustomName()),
                                    "Unicode/style component must be retained");
                                helper.assertTrue(animal.isPersistenceRequired(),
                                    "Vanilla name tags set persistence for all ages");
                                // The result of a repeat with the same name is not checked; only
                                // the count shows that a repeat still uses up a tag.
                                click(player, animal, hand, tags);
                                helper.assertValueEqual(mode == GameType.CREATIVE ? 4 : 2, tags.getCount(),
                                    "Same-name use retains vanilla consumption");
                                Component renamed = Component.literal("Mochi").withStyle(ChatFormatting.GREEN);
                                tags.set(DataComponents.CUSTOM_NAME, renamed);
                                click(player, animal, hand, tags);
                                helper.assertValueEqual(mode == GameType.CREATIVE ? 4 : 1, tags.getCount(),
                                    "Rename uses one survival tag");
                                helper.assertTrue(renamed.equals(animal.getCustomName()),
                                    "Rename changes the component");
                                // A name tag with no CUSTOM_NAME must neither shrink nor clear the
                                // existing name.
                                ItemStack blank = new ItemStack(Items.NAME_TAG, 2);
                                click(player, animal, hand, blank);
                                helper.assertValueEqual(2, blank.getCount(),
                                    "Unmodified name tag consumes nothing");
                                helper.assertTrue(renamed.equals(animal.getCustomName()),
                                    "Unmodified tag does not clear the name");
                                // An empty component does replace the name and costs one tag in
                                // survival, 2 to 1, and none in creative.
                                ItemStack emptyNamed = nameTag(Component.empty(), 2);
                                click(player, animal, hand, emptyNamed);
                                helper.assertTrue(Component.empty().equals(animal.getCustomName()),
                                    "Empty component follows vanilla naming semantics");
                                helper.assertValueEqual(mode == GameType.CREATIVE ? 2 : 1,
                                    emptyNamed.getCount(), "Empty custom component remains a named tag");
                                // Naming must leave age, health and love state exactly as the
                                // spawn set them.
                                helper.assertValueEqual(originalAge, animal.getAge(),
                                    "Naming does not alter age");
                                helper.assertValueEqual(originalHealth, animal.getHealth(),
                                    "Naming does not heal");
                                helper.assertFalse(animal.isInLove(), "Naming does not enter love");
                                // Zero health makes the animal dead while it stays in the level;
                                // the tag must then stay at 2 and the name stay the empty
                                // component set just before.
                                animal.setHealth(0.0F);
                                ItemStack deadTag = nameTag(first, 2);
                                click(player, animal, hand, deadTag);
                                helper.assertValueEqual(2, deadTag.getCount(),
                                    "Dead target consumes no tag");
                                helper.assertTrue(Component.empty().equals(animal.getCustomName()),
                                    "Dead target name remains unchanged");
                            } finally {
                                // Discarding in finally keeps a failed assertion from leaving an
                                // animal in the pen for later tests or rounds.
                                animal.discard();
                            }
                        }
                    }
                }
            }
        } finally {
            cleanupPlayer(helper, player);
        }
        helper.succeed();
    }
    /**
     * Serializes through a registry-aware output with a problem collector, so any reported problem
     * fails the test with its report before the tag is returned.
     */
    private static CompoundTag save(GameTestHelper helper, Animal animal) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(
            problems, helper.getLevel().registryAccess());
        animal.saveWithoutId(output);
        helper.assertTrue(problems.isEmpty(), "Valid animal must serialize: " + problems.getReport());
        return output.buildResult();
    }
    /**
     * Loads into an already created entity instead of spawning one, failing on any deserialization
     * problem in the same way save does.
     */
    private static void load(GameTestHelper helper, Animal animal, CompoundTag data) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        animal.load(TagValueInput.create(problems, helper.getLevel().registryAccess(), data));
        helper.assertTrue(problems.isEmpty(), "Valid animal must deserialize: " + problems.getReport());
    }
    /**
     * Runs 20 cases, each species at each age; the four extra entities start as null so the
     * finally block discards only those actually created.
     */
    private static void persistence(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        try {
            for (EntityType<? extends Animal> type : types()) {
                for (boolean baby : new boolean[] {false, true}) {
                    Animal animal = spawn(helper, type, baby);
                    Animal restored = null;
                    Animal transferred = null;
                    Animal child = null;
                    Animal unnamed = null;
                    try {
                        // These entities are created with the LOAD and DIMENSION_TRAVEL spawn
                        // reasons and are not spawned by this code, so their state comes only from
                        // load and restoreFrom.
                        restored = type.create(helper.getLevel(), EntitySpawnReason.LOAD);
                        transferred = type.create(helper.getLevel(), EntitySpawnReason.DIMENSION_TRAVEL);
                        helper.assertTrue(restored != null && transferred != null,
                            "Restoration constructors are available");
                        Component expectedName = Component.literal("Pip 🐾 日本語").withStyle(
                            ChatFormatting.AQUA, ChatFormatting.ITALIC);
                        ItemStack tag = nameTag(expectedName, 2);
                        // Names through the off hand in survival, so the tag goes from 2 to 1.
                        helper.assertTrue(
                            click(player, animal, InteractionHand.OFF_HAND, tag).consumesAction(),
                            "Vanilla naming handles restored-test subject");
                        helper.assertValueEqual(1, tag.getCount(),
                            "Persistence preparation consumes one real name tag");
                        // Babies are age-locked through the golden dandelion path first so the
                        // saved age cannot drift before it is compared; adults skip this step.
                        if (baby) {
                            click(player, animal, InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_DANDELION));
                            helper.assertTrue(animal.isAgeLocked(),
                                "Vanilla age lock prepares stable saved baby age");
                        }
                        // Health one below maximum lets the comparisons detect a load or copy that
                        // resets health to full.
                        animal.setHealth(animal.getMaxHealth() - 1.0F);
                        CompoundTag saved = save(helper, animal);
                        load(helper, restored, saved);
                        helper.assertValueEqual(animal.getUUID(), restored.getUUID(), "Save/load retains UUID");
                        helper.assertTrue(expectedName.equals(restored.getCustomName()),
                            "Save/load retains exact Unicode/style name component");
                        helper.assertTrue(restored.isPersistenceRequired(),
                            "Save/load retains vanilla persistence");
                        helper.assertValueEqual(animal.getAge(), restored.getAge(), "Save/load retains exact age");
                        helper.assertTrue(animal.isAgeLocked() == restored.isAgeLocked(),
                            "Save/load retains age lock");
                        helper.assertValueEqual(appearance(animal), appearance(restored),
                            "Save/load retains adult appearance choice");
                        helper.assertValueEqual(animal.getHealth(), restored.getHealth(),
                            "Save/load does not heal the animal");
                        // restoreFrom copies from the named source into the DIMENSION_TRAVEL
                        // entity, and both must report a previous world join afterwards.
                        transferred.restoreFrom(animal);
                        helper.assertValueEqual(animal.getUUID(), transferred.getUUID(),
                            "restoreFrom retains identity");
                        helper.assertTrue(expectedName.equals(transferred.getCustomName())
                                && transferred.isPersistenceRequired(),
                            "restoreFrom retains vanilla name and persistence");
                        helper.assertValueEqual(animal.getAge(), transferred.getAge(), "restoreFrom retains age");
                        helper.assertTrue(animal.isAgeLocked() == transferred.isAgeLocked(),
                            "restoreFrom retains age lock");
                        helper.assertValueEqual(appearance(animal), appearance(transferred),
                            "restoreFrom retains appearance");
                        helper.assertTrue(previouslyJoined(animal) && previouslyJoined(transferred),
                            "Existing transport retains successful-world-admission eligibility");
                        // Only babies reach this step age-locked; the dandelion must unlock them
                        // before setAge(0) makes them adult. Adults already have age 0, so for
                        // them the checks confirm that nothing changed.
                        UUID beforeGrowth = restored.getUUID();
                        if (restored.isAgeLocked()) {
                            click(player, restored, InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_DANDELION));
                            helper.assertFalse(restored.isAgeLocked(), "Ordinary item path unlocks growth");
                        }
                        restored.setAge(0);
                        helper.assertValueEqual(beforeGrowth, restored.getUUID(),
                            "Growth boundary retains identity");
                        helper.assertTrue(expectedName.equals(restored.getCustomName())
                                && restored.isPersistenceRequired(),
                            "Growth boundary retains exact name/persistence");
                        helper.assertValueEqual(appearance(animal), appearance(restored),
                            "Growth boundary retains appearance");
                        // The named animal is passed as the partner as well; the offspring must
                        // come out unnamed, not persistent and without a previous world join.
                        child = (Animal) animal.getBreedOffspring(helper.getLevel(), animal);
                        helper.assertTrue(child != null, "Offspring construction remains available");
                        helper.assertTrue(!child.hasCustomName() && !child.isPersistenceRequired(),
                            "Offspring never inherit name or persistence");
                        helper.assertFalse(previouslyJoined(child),
                            "Constructed offspring has no existing-animal admission bypass");
                        // A squared distance of 1.0E12 is far past any despawn range, so a false
                        // result means distance alone never removes the animal, named here and
                        // unnamed below.
                        helper.assertFalse(animal.removeWhenFarAway(1.0E12),
                            "Named animal remains passive/non-distance-despawning");
                        // A COMMAND-created, never-named control shows that naming state does not
                        // appear on a fresh entity.
                        unnamed = type.create(helper.getLevel(), EntitySpawnReason.COMMAND);
                        helper.assertTrue(unnamed != null && !unnamed.removeWhenFarAway(1.0E12),
                            "Unnamed passive semantics remain unchanged");
                        helper.assertFalse(unnamed.hasCustomName(), "New unnamed control remains unnamed");
                        helper.assertFalse(unnamed.isPersistenceRequired(),
                            "New unnamed control does not acquire naming persistence");
                    } finally {
                        // Every entity built in this case is discarded here whether the case
                        // passed or not.
                        animal.discard();
                        if (restored != null) restored.discard();
                        if (transferred != null) transferred.discard();
                        if (child != null) child.discard();
                        if (unnamed != null) unnamed.discard();
                    }
                }
            }
        } finally {
            cleanupPlayer(helper, player);
        }
        helper.succeed();
    }
    /**
     * For each species and age, disables that species' config flag and then, for each hand, checks
     * naming, an event-cancelled rename and a spectator rename, before checking that damage still
     * kills the animal.
     */
    private static void controls(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        try {
            for (EntityType<? extends Animal> type : types()) {
                for (boolean baby : new boolean[] {false, true}) {
                    Animal animal = spawn(helper, type, baby);
                    // FriendlyAnimal species read their config through getSpecies(); any other
                    // type falls back to the capybara entry.
                    FriendlyAnimalsConfig.Species speciesConfig = animal instanceof FriendlyAnimal friendly
                        ? friendly.getSpecies().config()
                        : FriendlyAnimalsConfig.CAPYBARA;
                    // The original flag is restored in finally so later cases and the running
                    // server see the value it had before.
                    boolean wasEnabled = speciesConfig.enabled.get();
                    try {
                        speciesConfig.enabled.set(false);
                        // Sneaking is turned off so every click below runs without it.
                        player.setShiftKeyDown(false);
                        for (InteractionHand hand : InteractionHand.values()) {
                            // Survival is set again at the start of each hand round because the
                            // previous round ended in spectator mode.
                            setMode(helper, player, GameType.SURVIVAL);
                            Component name = Component.literal("Still nameable 日本語").withStyle(ChatFormatting.GREEN);
                            ItemStack tag = nameTag(name, 2);
                            // Each round uses a fresh stack of 2, so exactly one tag is consumed
                            // even when the second hand reapplies a name the animal already has.
                            click(player, animal, hand, tag);
                            helper.assertTrue(name.equals(animal.getCustomName())
                                    && animal.isPersistenceRequired(),
                                "Disabled fresh spawning does not block naming an existing animal");
                            helper.assertValueEqual(1, tag.getCount(),
                                "Disabled-species naming consumes exactly one tag");
                            // The listener matches only this animal and this player, so other
                            // entity interactions on the bus are not cancelled; click must then
                            // return the FAIL set here.
                            java.util.function.Consumer<PlayerInteractEvent.EntityInteract> cancel = event -> {
                                if (event.getTarget() == animal && event.getEntity() == player) {
                                    event.setCancellationResult(InteractionResult.FAIL);
                                    event.setCanceled(true);
                                }
                            };
                            // Added for each round and removed in finally, so the cancelling
                            // listener never outlives the three checks it serves.
                            NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, cancel);
                            ItemStack canceled = nameTag(Component.literal("Canceled rename"), 2);
                            try {
                                helper.assertTrue(click(player, animal, hand, canceled) == InteractionResult.FAIL,
                                    "Canceled naming returns event failure");
                                helper.assertTrue(name.equals(animal.getCustomName()),
                                    "Canceled interaction preserves name");
                                helper.assertValueEqual(2, canceled.getCount(),
                                    "Canceled rename consumes nothing");
                            } finally {
                                NeoForge.EVENT_BUS.unregister(cancel);
                            }
                            // In spectator mode the click must keep the earlier name and leave
                            // both tags in the stack.
                            setMode(helper, player, GameType.SPECTATOR);
                            ItemStack spectator = nameTag(Component.literal("Spectator rename"), 2);
                            click(player, animal, hand, spectator);
                            helper.assertTrue(name.equals(animal.getCustomName()),
                                "Spectator cannot rename through vanilla interaction");
                            helper.assertValueEqual(2, spectator.getCount(),
                                "Spectator retains name tags");
                        }
                        // Back in survival, 10000 generic damage must register and kill the named
                        // animal.
                        setMode(helper, player, GameType.SURVIVAL);
                        helper.assertTrue(animal.hurtServer(
                                helper.getLevel(), animal.damageSources().generic(), 10_000.0F),
                            "Named animals retain ordinary damage rules");
                        helper.assertFalse(animal.isAlive(), "Naming grants no invulnerability");
                    } finally {
                        // The config flag is restored before the discard, even if an assertion
                        // above failed.
                        speciesConfig.enabled.set(wasEnabled);
                        animal.discard();
                    }
                }
            }
        } finally {
            // succeed is reached only when every case passed and the player cleanup assertions
            // also held.
            cleanupPlayer(helper, player);
        }
        helper.succeed();
    }
}
