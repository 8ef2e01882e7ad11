/*
 * Registers an opt-in set of NeoForge game tests for opossum feigning, seal resting and waking,
 * feeding and breeding treats, and per-species voice events. register builds a fixed list of named
 * cases and puts each case's body in the test-function registry. On RegisterGameTestsEvent it
 * pairs each registered function with TestData that uses the shared pen structure and the case's
 * tick count. Each case spawns animals through animal and a survival player two blocks away
 * through player. It then either runs a timed GameTestHelper sequence or asserts in one go and
 * calls succeed.
 */
package net.jallaro.friendlyanimals.entity;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.sound.FriendlyAnimalSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AnimalPersonalityGameTests {

  /**
   * Builds identifiers in the friendlyanimals namespace, used here for the two environments and
   * the pen structure.
   */
  static Identifier id(String x) {
    return Identifier.fromNamespaceAndPath("friendlyanimals", x);
  }

  /**
   * One test: its registry path, the body run with the helper, and the tick count handed to
   * TestData; the feign cases get 330 because their sequence alone waits 245 ticks after the pose
   * starts.
   */
  record Case(String name, Consumer<GameTestHelper> test, int ticks) {}

  public static void register(IEventBus bus) {
    // Boolean.getBoolean reads a JVM system property, so unless the game runs with
    // friendlyanimals.personality12Tests=true nothing is registered and no listener is added.
    if (!Boolean.getBoolean("friendlyanimals.personality12Tests")) {
      return;
    }
    List<Case> cases =
        List.of(
            new Case(
                "personality12_opossum_adult_recovery",
                h -> feign(h, false, false),
                330),
            new Case(
                "personality12_opossum_baby_recovery",
                h -> feign(h, true, false),
                330),
            new Case(
                "personality12_opossum_damage",
                h -> feign(h, false, true),
                330),
            new Case(
                "personality12_opossum_quiet", AnimalPersonalityGameTests::quiet, 80),
            new Case(
                "personality12_opossum_water",
                AnimalPersonalityGameTests::waterCancel,
                120),
            new Case(
                "personality12_seal_group",
                AnimalPersonalityGameTests::social,
                300),
            new Case(
                "personality12_seal_approach",
                AnimalPersonalityGameTests::sealApproach,
                150),
            new Case(
                "personality12_voices", AnimalPersonalityGameTests::voices, 30),
            new Case(
                "care12_raccoon",
                h -> care(h, AnimalSpecies.RACCOON),
                40),
            new Case(
                "care12_red_panda",
                h -> care(h, AnimalSpecies.RED_PANDA),
                40),
            new Case(
                "care12_gundi",
                h -> care(h, AnimalSpecies.GUNDI),
                40),
            new Case(
                "care12_brown_bear",
                h -> care(h, AnimalSpecies.BROWN_BEAR),
                40),
            new Case(
                "care12_deer",
                h -> care(h, AnimalSpecies.DEER),
                40),
            new Case(
                "care12_otter",
                h -> care(h, AnimalSpecies.OTTER),
                40),
            new Case(
                "care12_duck",
                h -> care(h, AnimalSpecies.DUCK),
                40),
            new Case(
                "care12_skunk",
                h -> care(h, AnimalSpecies.SKUNK),
                40),
            new Case(
                "care12_penguin",
                h -> care(h, AnimalSpecies.PENGUIN),
                40),
            new Case("care12_owl", h -> care(h, AnimalSpecies.OWL), 40),
            new Case("care12_seal", h -> care(h, AnimalSpecies.SEAL), 40),
            new Case(
                "care12_opossum",
                h -> care(h, AnimalSpecies.OPOSSUM),
                40));

    DeferredRegister<Consumer<GameTestHelper>> functions =
        DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    // Holders come out in the same order as cases, and the listener below relies on that by
    // reading entries and cases at the same index.
    List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> entries =
        cases.stream().map(c -> functions.register(c.name(), () -> c.test())).toList();
    // The deferred register must be attached to the mod bus before the holders resolve, since
    // their keys and ids are read later inside the event.
    functions.register(bus);
    bus.addListener(
        (RegisterGameTestsEvent e) -> {
          // Both environments are empty AllOf definitions and add no setup; a case gets the night
          // one only if its name contains night.
          Holder<TestEnvironmentDefinition<?>> env =
              e.registerEnvironment(
                  id("personality12_environment"),
                  new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
          Holder<TestEnvironmentDefinition<?>> night =
              e.registerEnvironment(
                  id("personality12_night_environment"),
                  new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0]));
          for (int i = 0; i < cases.size(); i++) {
            var f = entries.get(i);
            // Every test reuses the capybara_test_pen structure, has zero setup ticks and is
            // marked required.
            e.registerTest(
                f.getId(),
                new FunctionGameTestInstance(
                    f.getKey(),
                    new TestData(
                        cases.get(i).name().contains("night") ? night : env,
                        id("capybara_test_pen"),
                        cases.get(i).ticks(),
                        0,
                        true)));
          }
        });
  }

  static FriendlyAnimal animal(
      GameTestHelper h, AnimalSpecies species, boolean baby, int x) {
    // Spawns at relative block (x, 1, 4), so callers only pick the x column; the seal pair at x 2
    // and 7 starts five blocks apart.
    FriendlyAnimal a = h.spawn(species.entityType(), x, 1, 4);
    // A negative age makes an ageable mob a baby for that many ticks, here 24000; 0 makes it an
    // adult.
    a.setAge(baby ? -24_000 : 0);
    return a;
  }

  static ServerPlayer player(GameTestHelper h, FriendlyAnimal a) {
    ServerPlayer p = survivalPlayer(h);
    p.setGameMode(GameType.SURVIVAL);
    // Moves the player two blocks along +x at the animal's height, the distance at which the feign
    // and seal cases expect a reaction.
    p.setPos(a.getX() + 2.0, a.getY(), a.getZ());
    return p;
  }

  static void feign(GameTestHelper h, boolean baby, boolean damage) {
    FriendlyAnimal a = animal(h, AnimalSpecies.OPOSSUM, baby, 4);
    ServerPlayer p = player(h, a);
    p.setSprinting(true);
    // One-element array so the sequence lambdas can store the position when the pose starts and
    // compare against it later.
    Vec3[] held = {null};
    // Waits, within the test's tick limit, until the opossum plays dead and checks it is in
    // LIE_DOWN. After 55 ticks it must be LYING and within 0.4 blocks of where it began. It is
    // then optionally hurt, and 190 ticks later the feign must be over.
    h.startSequence()
        .thenWaitUntil(
            () ->
                h.assertTrue(
                    a.personality().playingDead(),
                    "Approaching sprinting player triggers defensive pose"))
        .thenExecute(
            () -> {
              held[0] = a.position();
              h.assertTrue(
                  a.getPhase() == AnimalPhase.LIE_DOWN, "Uses authored lie-down entry");
            })
        .thenExecuteAfter(
            55,
            () -> {
              h.assertTrue(a.getPhase() == AnimalPhase.LYING, "Reaches existing grounded lying pose");
              h.assertTrue(a.position().distanceTo(held[0]) < 0.4, "Does not slide during feigning");
            })
        .thenExecute(
            () -> {
              if (damage) {
                float health = a.getHealth();
                // A 1.0 generic hit on the server must both lower health and end playing dead at
                // once.
                a.hurtServer(h.getLevel(), a.damageSources().generic(), 1.0f);
                h.assertTrue(a.getHealth() < health, "Feigning never grants invulnerability");
                h.assertTrue(
                    !a.personality().playingDead(),
                    "Accepted damage immediately frees escape");
              }
            })
        .thenExecuteAfter(
            190,
            () -> {
              // The sprinting player never moved from its spot, so this checks the feign ends by
              // itself even with the threat still close.
              h.assertTrue(
                  !a.personality().playingDead(),
                  "Bounded recovery and cooldown even while player stays close");
              h.assertTrue(!a.getPhase().blocksMovement(), "Movement restored after recovery");
              h.assertTrue(a.isAlive(), "Animal survives bounded behavior");
            })
        .thenSucceed();
  }

  static void quiet(GameTestHelper h) {
    FriendlyAnimal a = animal(h, AnimalSpecies.OPOSSUM, false, 4);
    ServerPlayer p = player(h, a);
    // Sprinting and crouching together: the crouch must win, so after 50 ticks the opossum is
    // still not playing dead.
    p.setSprinting(true);
    p.setShiftKeyDown(true);
    h.startSequence()
        .thenExecuteAfter(50, () -> h.assertTrue(!a.personality().playingDead(), "Crouching player is not a threat"))
        .thenSucceed();
  }

  static void waterCancel(GameTestHelper h) {
    FriendlyAnimal a = animal(h, AnimalSpecies.OPOSSUM, false, 4);
    ServerPlayer p = player(h, a);
    p.setSprinting(true);
    h.startSequence()
        .thenWaitUntil(
            () -> h.assertTrue(a.personality().playingDead(), "Feign starts on dry ground"))
        .thenExecute(
            () -> {
              // Floods a 5 by 5 area at y 1 that covers the opossum's spawn column (4, 1, 4); four
              // ticks later the feign must be cancelled and movement allowed.
              for (int x = 2; x <= 6; x++) {
                for (int z = 2; z <= 6; z++) {
                  h.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                }
              }
            })
        .thenExecuteAfter(
            4,
            () -> {
              h.assertTrue(!a.personality().playingDead(), "Water cancels defensive hold");
              h.assertTrue(
                  !a.getPhase().blocksMovement(), "Swimming is never blocked by personality");
            })
        .thenSucceed();
  }

  static void social(GameTestHelper h) {
    FriendlyAnimal a = animal(h, AnimalSpecies.SEAL, false, 2);
    FriendlyAnimal buddy = animal(h, AnimalSpecies.SEAL, false, 7);
    // At tick 8 the companion is frozen and put into SLEEP for 600 ticks, so it is still resting
    // when the first seal reaches it.
    h.runAtTickTime(
        8,
        () -> {
          buddy.setNoAi(true);
          buddy.personalityPose(AnimalPhase.SLEEP, 600);
        });
    // Taken before the sequence starts, so the later check proves the seal moved more than a
    // block.
    Vec3 initial = a.position();
    h.startSequence()
        .thenWaitUntil(
            () ->
                h.assertTrue(
                    a.getPhase() == AnimalPhase.FALL_ASLEEP
                        || a.getPhase() == AnimalPhase.SLEEP,
                    "Seal joins a resting companion"))
        .thenExecute(
            () -> {
              h.assertTrue(a.position().distanceTo(initial) > 1.0, "Actually navigated to companion");
              // Squared bounds 2.56 and 12.25 mean the seals must end between 1.6 and 3.5 blocks
              // apart.
              h.assertTrue(
                  a.distanceToSqr(buddy) >= 1.6 * 1.6 && a.distanceToSqr(buddy) < 12.25,
                  "Keeps comfortable spacing, no stacking");
              h.assertTrue(a.onGround() && !a.isInWater(), "Social rest stays on supported dry ground");
            })
        .thenSucceed();
  }

  static void sealApproach(GameTestHelper h) {
    FriendlyAnimal a = animal(h, AnimalSpecies.SEAL, false, 4);
    ServerPlayer p = player(h, a);
    p.setShiftKeyDown(true);
    // Forces SLEEP after 8 ticks. 25 ticks later it checks the crouching player left the seal
    // asleep and stands the player up. 15 ticks later it expects WAKE_TO_STAND, and after 65 more
    // it expects movement back.
    h.startSequence()
        .thenExecuteAfter(
            8, () -> a.personalityPose(AnimalPhase.SLEEP, 600))
        .thenExecuteAfter(25, () -> {
          h.assertTrue(a.getPhase() == AnimalPhase.SLEEP, "Quiet crouching approach preserves rest");
          p.setShiftKeyDown(false);
        })
        .thenExecuteAfter(
            15,
            () ->
                h.assertTrue(
                    a.getPhase() == AnimalPhase.WAKE_TO_STAND,
                    "Close upright approach causes authored waking"))
        .thenExecuteAfter(
            65,
            () -> h.assertTrue(!a.getPhase().blocksMovement(), "Alert seal regains movement"))
        .thenSucceed();
  }

  static void care(GameTestHelper h, AnimalSpecies species) {
    FriendlyAnimal a = animal(h, species, false, 3);
    // A positive age keeps it an adult under breeding cooldown, and without AI it stays still
    // while being fed.
    a.setAge(600);
    a.setNoAi(true);
    // Four points under max leaves room to measure exactly one 2-point heal.
    a.setHealth(a.getMaxHealth() - 4.0f);
    ServerPlayer p = player(h, a);
    // Uses the first registered item whose default stack this species accepts as diet food;
    // orElseThrow fails the test if there is none.
    ItemStack food =
        BuiltInRegistries.ITEM.stream()
            .map(i -> i.getDefaultInstance())
            .filter(a::isDietFood)
            .findFirst()
            .orElseThrow();
    food.setCount(5);
    // Item counts only drop for non-creative players, which is why the fixture is a survival
    // player and 5 must become 4.
    p.setItemInHand(InteractionHand.MAIN_HAND, food);
    float health = a.getHealth();
    a.mobInteract(p, InteractionHand.MAIN_HAND);
    h.assertTrue(
        a.getHealth() == health + 2.0f && food.getCount() == 4,
        "Diet food heals exactly one heart and consumes one item");
    // A second interaction straight away must change neither health nor the stack.
    a.mobInteract(p, InteractionHand.MAIN_HAND);
    h.assertTrue(
        a.getHealth() == health + 2.0f && food.getCount() == 4,
        "Cooldown prevents repeated healing and waste");

    // The baby spawns at x 6, three blocks from the adult, and also has no AI.
    FriendlyAnimal b = animal(h, species, true, 6);
    b.setNoAi(true);
    ItemStack treat =
        BuiltInRegistries.ITEM.stream()
            .map(i -> i.getDefaultInstance())
            .filter(b::isBreedingFood)
            .findFirst()
            .orElseThrow();
    treat.setCount(3);
    p.setItemInHand(InteractionHand.MAIN_HAND, treat);
    int age = b.getAge();
    // One treat must move the negative age toward 0 while leaving a baby, using one of the three
    // items.
    b.mobInteract(p, InteractionHand.MAIN_HAND);
    h.assertTrue(
        b.getAge() > age && b.isBaby() && treat.getCount() == 2,
        "Breeding treats advance baby growth without instant adulthood");
    // All checks ran in the first tick, so the test succeeds directly rather than through a
    // sequence.
    h.succeed();
  }

  static void voices(GameTestHelper h) {
    // Each species except SQUIRREL must return non-null ambient, hurt and death sounds; the
    // failing species is named in the message.
    for (AnimalSpecies species : AnimalSpecies.values()) {
      if (species == AnimalSpecies.SQUIRREL) {
        continue;
      }
      h.assertTrue(
          FriendlyAnimalSounds.ambient(species) != null
              && FriendlyAnimalSounds.hurt(species) != null
              && FriendlyAnimalSounds.death(species) != null,
          "Enabled species has all voice events: " + species);
    }
    h.succeed();
  }

  static ServerPlayer survivalPlayer(GameTestHelper h) {
    // A random UUID and a name of fa12- plus 8 hex characters, 13 in all, so each fixture gets its
    // own identity within the 16-character name limit.
    GameProfile profile =
        new GameProfile(
            UUID.randomUUID(), "fa12-" + UUID.randomUUID().toString().substring(0, 8));
    CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
    ServerPlayer p =
        new ServerPlayer(h.getLevel().getServer(), h.getLevel(), profile, cookie.clientInformation());
    // Wrapping a serverbound Connection in an EmbeddedChannel adds it to an in-memory pipeline,
    // giving placeNewPlayer a working channel without a network client.
    var connection = new Connection(PacketFlow.SERVERBOUND);
    new EmbeddedChannel(connection);
    // Joining through the player list adds the player to the level and the list the same way a
    // connecting client would be added.
    h.getLevel().getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
    p.setGameMode(GameType.SURVIVAL);
    h.assertTrue(
        !p.isCreative() && !p.isSpectator(), "Fixture uses a real survival player");
    return p;
  }
}
