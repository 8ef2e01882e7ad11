/*
 * Registers and implements NeoForge game tests for the otter rest-recovery behaviour of
 * FriendlyAnimal, with adult and baby variants of most scenarios. Each Case pairs a test name with
 * its body and tick budget; register() enters the bodies into the test-function registry and, once
 * RegisterGameTestsEvent fires, attaches an environment and TestData to each. The helpers
 * round-trip entities through the real tag codec, seed a phase by rewriting the saved tag, and
 * force phase changes through the private setter by reflection. Most bodies wait for the animal to
 * land, open recovery, assert on its captures and flags, then re-enable AI and wait for later
 * phases.
 */
package net.jallaro.friendlyanimals.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.entity.AnimalPhase;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.OtterRestCapture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static-only holder of the test cases and their shared helpers; the private constructor blocks
 * instantiation.
 */
public final class OtterRestRecoveryGameTests {
  /**
   * Test bodies are registered here under the friendlyanimals namespace, and only from register(),
   * so the registry stays empty when tests are disabled.
   */
  private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
      DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
  /**
   * ticks becomes the maxTicks of the test's TestData, so it must cover every wait in the body,
   * including the initial landing.
   */
  private record Case(String name, Consumer<GameTestHelper> run, int ticks) {}
  /**
   * The listener in register() pairs each holder with its case by list index, so this list must
   * not change between registration and event handling. The stable-loop cases get 340 ticks
   * because their longest fixture waits 241 ticks after landing.
   */
  private static final List<Case> CASES = List.of(
      new Case("otter_rest_capture_codec_validation", OtterRestRecoveryGameTests::codec, 40),
      new Case("otter_stable_loop_capture_history", h -> stableLoopHistory(h, false), 340),
      new Case("otter_action_entry_rise_recovery_reload", h -> history(h, false), 80),
      new Case("otter_recovery_food_manual_ingress", h -> foodAndManual(h, false), 100),
      new Case("otter_post_expiry_food_consumes_old_queue", h -> postExpiryFood(h, false), 130),
      new Case("otter_recovery_airborne_food_reload", h -> airborneFood(h, false), 100),
      new Case("otter_recovery_damage_cancels_food", h -> damageCancellation(h, false), 80),
      new Case("otter_recovery_water_cancels_food", h -> waterCancellation(h, false), 80),
      new Case("otter_recovery_invalid_expired_reload", h -> invalidAndExpired(h, false), 80),
      new Case("otter_recovery_pup_other_species_controls", OtterRestRecoveryGameTests::negativeControls, 80),
      new Case("baby_otter_stable_loop_capture_history", h -> stableLoopHistory(h, true), 340),
      new Case("baby_otter_action_entry_rise_recovery_reload", h -> history(h, true), 80),
      new Case("baby_otter_recovery_food_manual_ingress", h -> foodAndManual(h, true), 100),
      new Case("baby_otter_post_expiry_growth_consumes_old_queue", h -> postExpiryFood(h, true), 130),
      new Case("baby_otter_recovery_airborne_food_reload", h -> airborneFood(h, true), 100),
      new Case("baby_otter_recovery_damage_cancels_food", h -> damageCancellation(h, true), 80),
      new Case("baby_otter_recovery_water_cancels_food", h -> waterCancellation(h, true), 80),
      new Case("baby_otter_recovery_invalid_expired_reload", h -> invalidAndExpired(h, true), 80),
      new Case("baby_otter_manual_rest_age_policy", OtterRestRecoveryGameTests::babyManualRest, 100));
  private OtterRestRecoveryGameTests() {}
  private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("friendlyanimals", path); }
  /**
   * Must run with the mod event bus while deferred registers can still attach; it does nothing
   * unless the system property friendlyanimals.gametests is "true", since Boolean.getBoolean only
   * reads system properties.
   */
  public static void register(IEventBus bus) {
    // Game tests are only registered when explicitly enabled through a system property.
    if (!Boolean.getBoolean("friendlyanimals.gametests")) return;
    // Holders are appended in CASES order, which the index loop in the listener relies on.
    var registered = new ArrayList<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>>();
    // Each supplier returns that case's own consumer, so the registry entry is the test body
    // itself.
    for (var test : CASES) registered.add(FUNCTIONS.register(test.name(), () -> test.run()));
    FUNCTIONS.register(bus);
    // Runs when the event fires, after the function registry is populated. Each case gets its own
    // environment id, name plus "_environment", built from an AllOf given no arguments.
    bus.addListener((RegisterGameTestsEvent event) -> {
      for (int i = 0; i < CASES.size(); i++) {
        var function = registered.get(i);
        var testCase = CASES.get(i);
        Holder<TestEnvironmentDefinition<?>> env =
            event.registerEnvironment(
                id(testCase.name() + "_environment"), new TestEnvironmentDefinition.AllOf());
        // Uses the five-argument TestData form: environment, the capybara_test_pen structure, the
        // case's time limit, zero setup ticks, and required set to true.
        event.registerTest(
            function.getId(),
            new FunctionGameTestInstance(
                function.getKey(),
                new TestData<>(
                    env,
                    id("capybara_test_pen"),
                    testCase.ticks(),
                    0,
                    true)));
      }
    });
  }
  /**
   * Every fixture spawns at relative block (4, 1, 4); waterCancellation floods the blocks around
   * that point.
   */
  private static FriendlyAnimal spawn(GameTestHelper h, AnimalSpecies species, boolean baby) {
    FriendlyAnimal a = h.spawn(species.entityType(), 4, 1, 4);
    // An age of -24000 makes the animal a baby; 0 makes it an adult.
    a.setAge(baby ? -24_000 : 0);
    return a;
  }
  /**
   * Serializes through saveWithoutId, the same path the world uses, so tests read and edit the
   * exact stored fields; any codec problem fails the test here.
   */
  private static CompoundTag save(GameTestHelper h, FriendlyAnimal a) {
    var problems = new ProblemReporter.Collector();
    var out = TagValueOutput.createWithContext(problems, h.getLevel().registryAccess());
    a.saveWithoutId(out);
    h.assertTrue(problems.isEmpty(), "Saving capture data has no codec errors");
    return out.buildResult();
  }
  private static void load(GameTestHelper h, FriendlyAnimal a, CompoundTag tag) {
    var problems = new ProblemReporter.Collector();
    // Loading replaces the entity's stored state in place, so edits made to a saved tag take
    // effect on the same live entity.
    a.load(TagValueInput.create(problems, h.getLevel().registryAccess(), tag));
    h.assertTrue(problems.isEmpty(), "Loading capture data has no codec errors");
  }
  /**
   * Builds a second entity of the same type with the LOAD spawn reason and feeds it the tag.
   * Comparing the two proves the state survives a full round trip into a fresh instance, not just
   * a reload of the same object.
   */
  private static FriendlyAnimal clone(GameTestHelper h, FriendlyAnimal a, CompoundTag tag) {
    FriendlyAnimal copy = a.getSpecies().entityType().create(h.getLevel(), EntitySpawnReason.LOAD);
    h.assertTrue(copy != null, "A real registered entity can be restored");
    load(h, copy, tag);
    return copy;
  }
  // Invokes the private phase setter so tests drive the real transition logic.
  private static void phase(FriendlyAnimal a, AnimalPhase phase) {
    // setPhase is looked up by name and parameter type; if either changes, every test that forces
    // a phase fails here with an AssertionError rather than silently skipping the transition.
    try {
      java.lang.reflect.Method m =
          FriendlyAnimal.class.getDeclaredMethod("setPhase", AnimalPhase.class);
      m.setAccessible(true);
      m.invoke(a, phase);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
  /**
   * With AI off, only the test changes the phase. The tag is edited to name the phase by its
   * animation name, set its elapsed ticks, a 2400-tick rest cooldown and no queued eating. It also
   * drops all three otter capture fields, so the animal reloads into the requested phase with no
   * prior history. The tests then read elapsed time as game time minus getPhaseStartTick.
   */
  private static void seed(GameTestHelper h, FriendlyAnimal a, AnimalPhase phase, long elapsed) {
    a.setNoAi(true);
    CompoundTag tag = save(h, a);
    tag.putString("Phase", phase.animationName());
    tag.putLong("PhaseElapsed", elapsed);
    tag.putInt("RestCooldown", 2_400);
    tag.putBoolean("EatAfterStanding", false);
    tag.remove("OtterRiseCapture");
    tag.remove("OtterRecoveryCapture");
    tag.remove("OtterActionEntry");
    load(h, a, tag);
  }
  /**
   * Decoding the server's string must succeed; a failed decode reports the offending string and
   * stops the test.
   */
  private static OtterRestCapture capture(GameTestHelper h, String data) {
    Optional<OtterRestCapture> value = OtterRestCapture.decode(data);
    h.assertTrue(value.isPresent(), "Server emitted a valid bounded source capture: " + data);
    return value.orElseThrow();
  }
  /**
   * Shared precondition for the recovery scenarios: 17 ticks into LYING, then a forced switch to
   * IDLE must open recovery immediately while leaving movement free.
   */
  private static void recovery(GameTestHelper h, FriendlyAnimal a) {
    seed(h, a, AnimalPhase.LYING, 17L);
    phase(a, AnimalPhase.IDLE);
    h.assertTrue(a.isOtterRestRecoveryActive(), "Direct rest interruption opens bounded otter recovery immediately");
    h.assertFalse(a.getPhase().blocksMovement(), "Recovery does not block escape movement");
  }
  /**
   * Health is lowered by 2 so the cod has a real healing benefit. The stack of 2 lets a single
   * consumption be observed as a count of 1. The capture string and phase start tick are recorded
   * before the click to prove that eating changes neither. The final check requires the animation
   * to be deferred through EatAfterStanding while the phase stays locomotion.
   */
  private static void queueFood(GameTestHelper h, FriendlyAnimal a) {
    a.setHealth(a.getMaxHealth() - 2.0F);
    a.setOnGround(true);
    Player player = h.makeMockPlayer(GameType.SURVIVAL);
    ItemStack cod = new ItemStack(Items.COD, 2);
    player.setItemInHand(InteractionHand.MAIN_HAND, cod);
    String source = a.getOtterRecoveryCaptureData();
    long start = a.getPhaseStartTick();
    h.assertTrue(
        a.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
        "Beneficial food is accepted during recovery");
    h.assertValueEqual(1, cod.getCount(), "Food benefit consumes exactly one item immediately");
    h.assertValueEqual(a.getMaxHealth(), a.getHealth(), "Food benefit heals immediately, before animation");
    h.assertTrue(OtterRestCapture.isLocomotion(a.getPhase()), "Only the eating presentation waits");
    h.assertValueEqual(source, a.getOtterRecoveryCaptureData(), "Eating cannot replace captured rest history");
    h.assertValueEqual(start, a.getPhaseStartTick(), "Eating cannot restart recovery time");
    h.assertTrue(save(h, a).getBooleanOr("EatAfterStanding", false), "Food animation is explicitly queued");
  }
  /**
   * Pins the recovery length at 12 ticks, which history and the food and expiry tests rely on,
   * then checks that valid captures round-trip and malformed strings are rejected.
   */
  private static void codec(GameTestHelper h) {
    h.assertValueEqual(12, OtterRestCapture.RECOVERY_TICKS, "Approved presentation-only recovery duration is twelve ticks");
    for (AnimalPhase p : AnimalPhase.values()) {
      // GROOM is left out because groom captures are among the strings decode must reject below.
      if (p == AnimalPhase.GROOM) continue;
      for (float f : new float[]{0.0F, 0.1F, 0.5F, 1.0F}) {
        // Seconds are a fraction of the phase's own duration: an 80-tick phase at f = 0.5 gives 80
        // / 20 * 0.5 = 2.0 seconds. Equality after encode and decode must hold exactly, including
        // the large final long.
        OtterRestCapture original = new OtterRestCapture(
            p, p.durationTicks() / 20.0F * f, AnimalPhase.WALK, 0.35F, f, 1_234_567_890_123L);
        h.assertValueEqual(
            original,
            OtterRestCapture.decode(original.encode()).orElseThrow(),
            "All legal phase/times round-trip exactly");
      }
    }
    // Each string breaks one comma-separated field in turn: empty input, unknown or groom phase in
    // either case, non-finite, negative or too-large seconds, an unknown second phase, a
    // non-finite fourth field, a fifth field outside 0 to 1, a negative or beyond-Long final
    // number, an extra field, and a 257-character string.
    for (String value : List.of(
        "",
        "unknown,0,idle,0,1,1",
        "GROOM,0,idle,0,1,1",
        "groom,0,idle,0,1,1",
        "lying,NaN,idle,0,1,1",
        "lying,Infinity,idle,0,1,1",
        "lying,-.1,idle,0,1,1",
        "lying,5,idle,0,1,1",
        "lying,1,unknown,0,1,1",
        "lying,1,idle,Infinity,1,1",
        "lying,1,idle,0,NaN,1",
        "lying,1,idle,0,-.1,1",
        "lying,1,idle,0,1.1,1",
        "lying,1,idle,0,1,-1",
        "lying,1,idle,0,1,9223372036854775808",
        "lying,1,idle,0,1,1,extra",
        "x".repeat(257))) {
      h.assertTrue(OtterRestCapture.decode(value).isEmpty(), "Malformed capture is rejected: " + value);
    }
    h.assertTrue(OtterRestCapture.decode(null).isEmpty(), "Null capture is rejected");
    h.succeed();
  }
  /**
   * Creates 24 otters, one per stable phase (SITTING, LYING, SLEEP), elapsed value and
   * interruption kind. The elapsed values sit on and just past one and three complete 80-tick
   * loops. After the wait each is reloaded, interrupted, and its capture is checked and
   * round-tripped.
   */
  private static void stableLoopHistory(GameTestHelper h, boolean baby) {
    record Fixture(
        FriendlyAnimal animal, AnimalPhase stable, int ticks, boolean urgent) {}
    var fixtures = new ArrayList<Fixture>();
    int index = 0;
    for (AnimalPhase stable : List.of(
        AnimalPhase.SITTING, AnimalPhase.LYING, AnimalPhase.SLEEP)) {
      for (int elapsed : new int[] {80, 81, 240, 241}) {
        for (boolean urgent : new boolean[] {false, true}) {
          // Places fixtures on a grid five wide with 1.5-block spacing so they don't overlap:
          // index 23 gives x = 1.5 + 3 * 1.5 = 6.0 and z = 1.5 + 4 * 1.5 = 7.5.
          float x = 1.5F + (index % 5) * 1.5F;
          float z = 1.5F + (index / 5) * 1.5F;
          index++;
          FriendlyAnimal a =
              h.spawn(AnimalSpecies.OTTER.entityType(), x, 1.0F, z);
          a.setAge(baby ? -24_000 : 0);
          fixtures.add(new Fixture(a, stable, elapsed, urgent));
        }
      }
    }
    // A one-element array, because the scheduled lambdas cannot assign to a local variable.
    int[] completed = {0};
    Player player = h.makeMockPlayer(GameType.SURVIVAL);
    // All fixtures must land before any clock starts. They are all seeded at elapsed 0 in one
    // tick, each check is scheduled after its own delay, and the last step waits until every check
    // has run.
    h.startSequence()
        .thenWaitUntil(() -> {
          for (Fixture f : fixtures) {
            h.assertTrue(
                f.animal().onGround(),
                "Loop-history fixtures genuinely land before their clocks start");
          }
        })
        .thenExecute(() -> {
          for (Fixture f : fixtures) {
            seed(h, f.animal(), f.stable(), 0);
            h.runAfterDelay(f.ticks(), () -> {
              FriendlyAnimal a = f.animal();
              // Seeding at 0 and waiting f.ticks() must give exactly that elapsed time, so the
              // game time is confirmed to have really crossed the loop boundary.
              h.assertValueEqual(
                  (long) f.ticks(),
                  h.getLevel().getGameTime() - a.getPhaseStartTick(),
                  "Fixture crosses complete real world-time animation loops");

              load(h, a, save(h, a));
              long restoredElapsed =
                  h.getLevel().getGameTime() - a.getPhaseStartTick();
              // A reload keeps one whole stable period plus the remainder: 241 ticks becomes 80 +
              // 1 = 81, while 80 and 240 both become 80.
              h.assertValueEqual(
                  80L + (f.ticks() % 80),
                  restoredElapsed,
                  "Reload keeps one completed stable period instead of replaying action entry");
              h.assertValueEqual(
                  f.stable(),
                  a.getPhase(),
                  "Stable save/load keeps the real rest phase");

              if (f.urgent()) {
                h.assertTrue(
                    a.hurtServer(
                        h.getLevel(),
                        a.damageSources().generic(),
                        1.0F),
                    "Real damage interrupts stable loop boundary");
              } else {
                a.push(player);
              }
              String data =
                  f.urgent()
                      ? a.getOtterRecoveryCaptureData()
                      : a.getOtterRiseCaptureData();
              OtterRestCapture source = capture(h, data);
              h.assertValueEqual(
                  f.stable(),
                  source.phase(),
                  "Stable loop source phase is retained");
              // Sample time wraps at the 80-tick loop: 81 or 241 ticks give 1 / 20 = 0.05 seconds,
              // and 80 or 240 give 0.
              h.assertValueEqual(
                  (f.ticks() % 80) / 20.0F,
                  source.seconds(),
                  "Authored sample seconds wrap at the four-second loop");
              h.assertValueEqual(
                  1.0F,
                  source.blend(),
                  "A long-running stable rest cannot replay its initial action-entry blend");

              FriendlyAnimal copy = clone(h, a, save(h, a));
              h.assertValueEqual(
                  data,
                  f.urgent()
                      ? copy.getOtterRecoveryCaptureData()
                      : copy.getOtterRiseCaptureData(),
                  "Loop-boundary capture survives actual save/load exactly");
              // Each fixture is removed once checked, and the shared counter is what the final
              // step waits on.
              a.discard();
              completed[0]++;
            });
          }
        })
        .thenWaitUntil(() -> h.assertValueEqual(
            fixtures.size(),
            completed[0],
            "All one-loop and three-loop rest captures were observed"))
        .thenSucceed();
  }

  /**
   * Seeds WALK at 7 ticks and forces SIT_DOWN, then works one tick into the entry. The rise
   * capture records 1 tick as 0.05 seconds, the earlier walk as 7 / 20 = 0.35 seconds, and an
   * exact entry blend. Damage then turns the rise into an urgent exit, and every recovery tick is
   * checked through mode changes and save/load.
   */
  private static void history(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    Player player = h.makeMockPlayer(GameType.SURVIVAL);
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before source-history fixture"))
        .thenExecute(() -> {
          seed(h, a, AnimalPhase.WALK, 7);
          phase(a, AnimalPhase.SIT_DOWN);
        })
        .thenExecuteAfter(1, () -> {
          // One tick into SIT_DOWN, which the 0.05-second assertions below depend on.
          h.assertValueEqual(1L, h.getLevel().getGameTime() - a.getPhaseStartTick(), "Capture actually occurs one tick into action entry");
          FriendlyAnimal restored = clone(h, a, save(h, a));
          h.assertValueEqual(a.getPreviousPhase(), restored.getPreviousPhase(), "Saving directly during action entry retains its previous phase");
          h.assertValueEqual(a.getPreviousElapsedSeconds(), restored.getPreviousElapsedSeconds(), "Saving directly during action entry retains its previous sample");
          a.push(player);
          restored.push(player);
          OtterRestCapture rise = capture(h, a.getOtterRiseCaptureData());
          h.assertValueEqual(AnimalPhase.SIT_DOWN, rise.phase(), "A real player push captures partial lowering");
          h.assertValueEqual(0.05F, rise.seconds(), "Partial rest capture retains exact elapsed seconds");
          h.assertValueEqual(AnimalPhase.WALK, rise.previous(), "Rise retains the original entry locomotion leaf");
          h.assertValueEqual(0.35F, rise.previousSeconds(), "Rise retains pre-entry source elapsed");
          h.assertValueEqual(0.103515625F, rise.blend(), "Rise retains the actual in-progress entry blend");
          h.assertValueEqual(a.getOtterRiseCaptureData(), restored.getOtterRiseCaptureData(), "Reloaded entry produces the same authored rise capture");

          CompoundTag tag = save(h, a);
          tag.putLong("PhaseElapsed", 1L);
          load(h, a, tag);
          h.assertTrue(a.hurtServer(h.getLevel(), a.damageSources().generic(), 1.0F), "A real damage event interrupts the partial rise");
          h.assertValueEqual(AnimalPhase.IDLE, a.getPhase(), "Damage releases movement immediately");
          OtterRestCapture exit = capture(h, a.getOtterRecoveryCaptureData());
          h.assertValueEqual(AnimalPhase.SIT_TO_STAND, exit.phase(), "Urgent exit captures the rise");
          h.assertValueEqual(0.05F, exit.seconds(), "Urgent exit retains partial rise time");
          h.assertValueEqual(rise.encode(), a.getOtterRiseCaptureData(), "Urgent exit retains complete nested entry source");

          // Covers elapsed 0 to 11, each tick of the 12-tick recovery. At each tick, WALK, IDLE,
          // WALK switches must keep the same start tick and both capture strings, and a clone must
          // restore the same elapsed value and stay active.
          for (int elapsed = 0; elapsed < 12; elapsed++) {
            tag = save(h, a);
            tag.putLong("PhaseElapsed", elapsed);
            load(h, a, tag);
            long epoch = a.getPhaseStartTick();
            for (AnimalPhase next : List.of(AnimalPhase.WALK, AnimalPhase.IDLE, AnimalPhase.WALK)) {
              phase(a, next);
              h.assertValueEqual(next, a.getPhase(), "Locomotion mode changes normally");
              h.assertValueEqual(epoch, a.getPhaseStartTick(), "Repeated mode changes retain one recovery epoch");
              h.assertValueEqual(exit.encode(), a.getOtterRecoveryCaptureData(), "Repeated modes retain immutable exit source");
              h.assertValueEqual(rise.encode(), a.getOtterRiseCaptureData(), "Repeated modes retain immutable entry source");
            }
            FriendlyAnimal copy = clone(h, a, save(h, a));
            h.assertValueEqual((long) elapsed, h.getLevel().getGameTime() - copy.getPhaseStartTick(), "Real save/load preserves each recovery tick");
            h.assertValueEqual(a.getOtterRecoveryCaptureData(), copy.getOtterRecoveryCaptureData(), "Real save/load preserves each exit capture");
            h.assertValueEqual(a.getOtterRiseCaptureData(), copy.getOtterRiseCaptureData(), "Real save/load preserves each nested entry capture");
            h.assertTrue(copy.isOtterRestRecoveryActive(), "Active saved recovery remains active");
          }
        })
        .thenSucceed();
  }
  /**
   * Queues food during recovery, then shows that rest cannot start during recovery, whether
   * natural or from a sneaking empty-hand click or a push. The queued eating must survive
   * save/load and begin only when recovery ends.
   */
  private static void foodAndManual(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    // Holds the recovery start tick across sequence steps, since lambdas cannot assign to a local.
    long[] start = new long[1];
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before food fixture"))
        .thenExecute(() -> {
          recovery(h, a);
          queueFood(h, a);
          CompoundTag natural = save(h, a);
          // The cooldown is cleared so it cannot be why canRest returns false; the assertion then
          // pins that result on recovery.
          natural.putInt("RestCooldown", 0);
          load(h, a, natural);
          try {
            java.lang.reflect.Method canRest = FriendlyAnimal.class.getDeclaredMethod("canRest");
            canRest.setAccessible(true);
            h.assertFalse((Boolean) canRest.invoke(a), "Natural rest is explicitly ineligible during recovery");
          } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
          String source = a.getOtterRecoveryCaptureData();
          start[0] = a.getPhaseStartTick();
          Player player = h.makeMockPlayer(GameType.SURVIVAL);
          player.setShiftKeyDown(true);
          player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
          // The result is ignored: only the unchanged phase, capture and queue below matter.
          a.mobInteract(player, InteractionHand.MAIN_HAND);
          a.push(player);
          h.assertValueEqual(AnimalPhase.IDLE, a.getPhase(), "Manual rest click/player push cannot nest a new action during recovery");
          h.assertValueEqual(source, a.getOtterRecoveryCaptureData(), "Manual input retains recovery source");
          h.assertTrue(save(h, a).getBooleanOr("EatAfterStanding", false), "Ignored rest click does not cancel already accepted food animation");
          load(h, a, save(h, a));
          h.assertTrue(save(h, a).getBooleanOr("EatAfterStanding", false), "Queued food survives real save/load");
          // AI is re-enabled so the entity's own ticking ends recovery and starts the queued
          // eating.
          a.setNoAi(false);
        })
        .thenWaitUntil(() -> {
          h.assertValueEqual(AnimalPhase.EAT_START, a.getPhase(), "Queued eating starts once recovery is finished");
          // Recovery lasts 12 ticks, so eating should start 12 ticks after the recovery start; 13
          // allows one tick of scheduling slack.
          long elapsed = a.getPhaseStartTick() - start[0];
          h.assertTrue(elapsed >= 12L && elapsed <= 13L,
              "Queued presentation starts at the original recovery endpoint: " + elapsed);
          h.assertFalse(a.isOtterRestRecoveryActive(), "Completed recovery cannot remain active");
          h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty(), "Completed recovery clears its history");
          h.assertFalse(save(h, a).getBooleanOr("EatAfterStanding", true), "Completed queue is consumed exactly once");
        })
        .thenSucceed();
  }
  /**
   * Reloads with PhaseElapsed 12, the first tick past recovery, so recovery has expired while the
   * first food's animation is still queued. A second, separately eligible food (growth for a baby,
   * breeding for an adult) must start eating at once, clear the stale queue, and run exactly one
   * EAT_START, EAT, EAT_END cycle back to IDLE.
   */
  private static void postExpiryFood(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    long[] eatingStart = new long[1];
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before post-expiry food fixture"))
        .thenExecute(() -> {
          recovery(h, a);
          queueFood(h, a);
          CompoundTag expired = save(h, a);
          expired.putLong("PhaseElapsed", 12L);
          load(h, a, expired);
          a.setOnGround(true);
          h.assertFalse(a.isOtterRestRecoveryActive(), "Saved recovery has genuinely expired");
          h.assertTrue(save(h, a).getBooleanOr("EatAfterStanding", false), "Old accepted benefit still has a pending animation");
          // Switched to survival so the interaction consumes the treat, which the count check
          // relies on.
          ServerPlayer player = h.makeMockServerPlayerInLevel();
          player.setGameMode(GameType.SURVIVAL);
          ItemStack tropical = new ItemStack(Items.TROPICAL_FISH, 2);
          int ageBefore = a.getAge();
          if (baby) {
            h.assertTrue(ageBefore < 0 && a.canAgeUp(), "Restored baby is growth-eligible");
          } else {
            h.assertValueEqual(0, ageBefore, "Restored adult is breeding-age eligible");
          }
          h.assertTrue(
              (baby ? a.canAgeUp() : a.canFallInLove()) && a.isBreedingFood(tropical),
              "The second benefit meets real vanilla/mod eligibility");
          player.setItemInHand(InteractionHand.MAIN_HAND, tropical);
          h.assertTrue(a.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(), "Another independently eligible beneficial food click is accepted");
          h.assertValueEqual(1, tropical.getCount(), "Second benefit consumes exactly one treat");
          if (baby) {
            // Growth must move the age toward 0 without reaching adulthood, so the animal stays a
            // baby.
            h.assertTrue(a.getAge() > ageBefore && a.getAge() < 0, "The second click really advances baby growth");
            h.assertFalse(a.isInLove(), "Baby growth does not enable breeding");
          } else {
            h.assertTrue(a.isInLove(), "The second click really applies its breeding benefit");
          }
          h.assertValueEqual(AnimalPhase.EAT_START, a.getPhase(), "Post-expiry food starts immediate chewing");
          h.assertFalse(save(h, a).getBooleanOr("EatAfterStanding", true), "Immediate chewing consumes the stale queued presentation");
          eatingStart[0] = a.getPhaseStartTick();
          a.setNoAi(false);
        })
        .thenWaitUntil(() -> h.assertValueEqual(AnimalPhase.EAT, a.getPhase(), "The one eating sequence reaches its main loop"))
        .thenWaitUntil(() -> h.assertValueEqual(AnimalPhase.EAT_END, a.getPhase(), "The one eating sequence reaches its actual end clip"))
        .thenWaitUntil(() -> {
          h.assertValueEqual(AnimalPhase.IDLE, a.getPhase(), "EAT_END releases to IDLE without a second EAT_START");
          long elapsed = a.getPhaseStartTick() - eatingStart[0];
          // From the immediate EAT_START to the return to IDLE should take one authored eating
          // cycle; 70 to 73 ticks allows scheduling slack but rules out a second cycle.
          h.assertTrue(elapsed >= 70L && elapsed <= 73L, "Exactly one authored eating cycle completes: " + elapsed);
          h.assertFalse(save(h, a).getBooleanOr("EatAfterStanding", true), "Completed chewing cannot leave a duplicate queue");
        })
        .thenSucceed();
  }
  /**
   * Lifts the otter one block with gravity off so recovery expires in midair. Expiry must clear
   * the capture but keep the food queued, including across a reload. Once gravity is back, landing
   * must start eating and consume the queue.
   */
  private static void airborneFood(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before airborne queue fixture"))
        .thenExecute(() -> {
          recovery(h, a);
          queueFood(h, a);
          a.setNoGravity(true);
          a.setPos(a.getX(), a.getY() + 1.0, a.getZ());
          a.setOnGround(false);
          // Zero velocity and no gravity keep it hovering through the 14-tick wait, which is past
          // the 12-tick recovery.
          a.setDeltaMovement(0.0, 0.0, 0.0);
          a.setNoAi(false);
        })
        .thenExecuteAfter(14, () -> {
          h.assertFalse(a.onGround(), "Recovery genuinely expires without support");
          h.assertFalse(a.isOtterRestRecoveryActive(), "Airborne expiry cannot restart recovery");
          h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty(), "Expired capture is cleaned up independently");
          h.assertTrue(OtterRestCapture.isLocomotion(a.getPhase()), "Chewing cannot start unsupported");
          h.assertTrue(save(h, a).getBooleanOr("EatAfterStanding", false), "Food animation remains queued after airborne expiry");
          load(h, a, save(h, a));
          h.assertTrue(save(h, a).getBooleanOr("EatAfterStanding", false), "Expired airborne food queue survives reload");
          a.setNoGravity(false);
        })
        .thenWaitUntil(() -> {
          h.assertTrue(a.onGround(), "Real gravity returns the otter to the support plane");
          h.assertValueEqual(AnimalPhase.EAT_START, a.getPhase(), "Pending food animation starts once the otter lands");
          h.assertFalse(save(h, a).getBooleanOr("EatAfterStanding", true), "Landing consumes the pending queue exactly once");
        })
        .thenSucceed();
  }
  /**
   * All in one tick: damage during recovery must drop the queued eating yet keep the original
   * start tick and capture, and leave movement free.
   */
  private static void damageCancellation(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before damage fixture"))
        .thenExecute(() -> {
          recovery(h, a);
          queueFood(h, a);
          long epoch = a.getPhaseStartTick();
          String source = a.getOtterRecoveryCaptureData();
          h.assertTrue(a.hurtServer(h.getLevel(), a.damageSources().generic(), 1.0F), "Damage is actually applied");
          h.assertFalse(save(h, a).getBooleanOr("EatAfterStanding", true), "Damage cancels pending chewing");
          h.assertValueEqual(epoch, a.getPhaseStartTick(), "Damage during recovery does not restart its epoch");
          h.assertValueEqual(source, a.getOtterRecoveryCaptureData(), "Damage during recovery cannot recapture a different source");
          h.assertFalse(a.getPhase().blocksMovement(), "Danger remains free to escape");
        })
        .thenSucceed();
  }
  /**
   * Floods water around the otter during recovery with food queued. After AI runs, it must drop
   * the eating queue and switch to a locomotion phase, while keeping the recovery start tick and
   * land capture unchanged.
   */
  private static void waterCancellation(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    long[] epoch = new long[1];
    // One-element arrays carry values between sequence steps, since lambdas cannot assign to
    // locals.
    String[] source = {""};
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before water fixture"))
        .thenExecute(() -> {
          recovery(h, a);
          queueFood(h, a);
          epoch[0] = a.getPhaseStartTick();
          source[0] = a.getOtterRecoveryCaptureData();
          // Fills a 3 x 3 column two blocks high centred on the spawn block (4, 1, 4), so the
          // otter is surrounded whichever way it drifts.
          for (int x = 3; x <= 5; x++) for (int z = 3; z <= 5; z++) for (int y = 1; y <= 2; y++) {
            h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
          }
          a.setNoAi(false);
        })
        .thenWaitUntil(() -> {
          h.assertTrue(a.isInWater(), "Real fluid state is entered");
          h.assertFalse(save(h, a).getBooleanOr("EatAfterStanding", true), "Water cancels pending chewing");
          h.assertTrue(OtterRestCapture.isLocomotion(a.getPhase()), "Water frees land phase movement");
          h.assertValueEqual(epoch[0], a.getPhaseStartTick(), "Water mode change keeps original recovery epoch");
          h.assertValueEqual(source[0], a.getOtterRecoveryCaptureData(), "Water keeps dormant land source separate");
        })
        .thenSucceed();
  }
  /**
   * Starts from a tag saved during live recovery and loads edited copies of it. Expired elapsed
   * values and malformed or non-rest capture strings must all load as inactive with empty
   * captures. The untouched tag must still restore active recovery with its capture unchanged.
   */
  private static void invalidAndExpired(GameTestHelper h, boolean baby) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, baby);
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Otter settles before expiry fixture"))
        .thenExecute(() -> {
          recovery(h, a);
          CompoundTag good = save(h, a);
          // 12 is the first tick past the 12-tick recovery. The larger values, up to
          // Long.MAX_VALUE, check that huge elapsed times cannot wrap around into an active
          // window.
          for (long elapsed : new long[] {12L, 80L, 10_000_000L, Long.MAX_VALUE}) {
            CompoundTag tag = good.copy();
            tag.putLong("PhaseElapsed", elapsed);
            load(h, a, tag);
            h.assertFalse(a.isOtterRestRecoveryActive(), "Expired or wrapped elapsed cannot revive recovery");
            h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty(), "Expired history is not restored");
            h.assertTrue(a.getOtterRiseCaptureData().isEmpty(), "Expired nested source is not restored");
          }
          for (String malformed : List.of(
              "garbage",
              "lying,NaN,idle,0,1,1",
              "idle,0,walk,0,1,1",
              "groom,0,idle,0,1,1")) {
            CompoundTag tag = good.copy();
            // Both capture fields get the same bad string, so neither can be restored on its own.
            tag.putString("OtterRecoveryCapture", malformed);
            tag.putString("OtterRiseCapture", malformed);
            load(h, a, tag);
            h.assertFalse(a.isOtterRestRecoveryActive(), "Invalid or nonrest exit cannot create active recovery");
            h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty() && a.getOtterRiseCaptureData().isEmpty(), "Invalid source fields are discarded");
          }
          load(h, a, good);
          CompoundTag live = save(h, a);
          h.assertTrue(a.isOtterRestRecoveryActive(), "Valid capture remains loadable after invalid cases");
          h.assertValueEqual(good.getStringOr("OtterRecoveryCapture", ""), live.getStringOr("OtterRecoveryCapture", ""), "Validation cannot rewrite valid capture metadata");
        })
        .thenSucceed();
  }
  /**
   * Walks a baby through the manual rest route. It is not eligible for automatic rest even with no
   * cooldown, yet a sneaking empty-hand click sits it down, a second click lays it down, and a
   * push starts the rise with a LYING capture. It must stay a baby throughout.
   */
  private static void babyManualRest(GameTestHelper h) {
    FriendlyAnimal a = spawn(h, AnimalSpecies.OTTER, true);
    Player player = h.makeMockPlayer(GameType.SURVIVAL);
    player.setShiftKeyDown(true);
    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    h.startSequence()
        .thenWaitUntil(() -> h.assertTrue(a.onGround(), "Baby genuinely lands before manual rest"))
        .thenExecute(() -> {
          seed(h, a, AnimalPhase.IDLE, 7);
          CompoundTag natural = save(h, a);
          natural.putInt("RestCooldown", 0);
          load(h, a, natural);
          a.setOnGround(true);
          try {
            java.lang.reflect.Method canRest = FriendlyAnimal.class.getDeclaredMethod("canRest");
            canRest.setAccessible(true);
            // Cooldown is cleared and the animal is forced onto the ground first, so neither can
            // be why canRest returns false.
            h.assertFalse((Boolean) canRest.invoke(a), "The baby remains ineligible for automatic rest outside recovery");
          } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
          h.assertTrue(a.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction(),
              "Actual sneak-empty-hand interaction is accepted for the baby");
          h.assertValueEqual(AnimalPhase.SIT_DOWN, a.getPhase(), "Manual interaction enters the authored baby sitting route");
          a.setNoAi(false);
        })
        .thenWaitUntil(() -> h.assertValueEqual(AnimalPhase.SITTING, a.getPhase(), "The real baby sitting entry completes"))
        .thenExecute(() -> {
          // The result is ignored; the phase assertion is the check.
          a.mobInteract(player, InteractionHand.MAIN_HAND);
          h.assertValueEqual(AnimalPhase.SIT_TO_LIE, a.getPhase(), "The second manual click enters the lying route");
        })
        .thenWaitUntil(() -> h.assertValueEqual(AnimalPhase.LYING, a.getPhase(), "The real baby lying transition completes"))
        .thenExecute(() -> {
          a.push(player);
          h.assertValueEqual(AnimalPhase.LIE_TO_STAND, a.getPhase(), "A real player collision requests the authored baby rise");
          // The rise capture must name LYING, the rest phase the push interrupted.
          h.assertValueEqual(AnimalPhase.LYING, capture(h, a.getOtterRiseCaptureData()).phase(), "Manual-rest rise keeps its exact baby source");
          h.assertTrue(a.isBaby(), "The fixture remains a baby throughout the complete manual interaction route");
        })
        .thenSucceed();
  }
  /**
   * Runs the otter recovery setup on duck and raccoon, adult and baby. No otter capture may
   * appear, an injected encoded capture must not activate recovery, and a sneaking empty-hand
   * click must still go straight to SIT_DOWN. All runs in one tick, and each control is discarded
   * before the next spawns at the same spot.
   */
  private static void negativeControls(GameTestHelper h) {
    for (AnimalSpecies species : List.of(AnimalSpecies.DUCK, AnimalSpecies.RACCOON)) {
      for (boolean baby : new boolean[] {false, true}) {
        FriendlyAnimal a = spawn(h, species, baby);
        a.setOnGround(true);
        seed(h, a, AnimalPhase.LYING, 7);
        phase(a, AnimalPhase.IDLE);
        h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty() && a.getOtterRiseCaptureData().isEmpty(), "Only otters capture recovery state");
        h.assertFalse(a.isOtterRestRecoveryActive(), "Other species do not gain otter recovery gating");
        CompoundTag tag = save(h, a);
        // The capture is valid and rest-sourced, so only the species check can keep it from
        // activating.
        tag.putString("OtterRecoveryCapture", new OtterRestCapture(
            AnimalPhase.LYING, 0.35F, AnimalPhase.IDLE, 0.0F, 1.0F, 1L).encode());
        load(h, a, tag);
        h.assertFalse(a.isOtterRestRecoveryActive(), "Injected otter capture cannot activate on another species");
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        a.setOnGround(true);
        a.mobInteract(player, InteractionHand.MAIN_HAND);
        h.assertValueEqual(AnimalPhase.SIT_DOWN, a.getPhase(), "Other variants retain immediate prototype rest interaction");
        h.assertValueEqual(baby, a.isBaby(), "Control retains its age identity");
        a.discard();
      }
    }
    h.succeed();
  }
}
