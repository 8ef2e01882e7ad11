/*
 * Registers game tests that drive FriendlyAnimal skunks through rest phases, rest-interruption
 * recovery, queued eating and NBT persistence, but only when the friendlyanimals.gametests system
 * property is set. The tests check the resulting phases, phase start ticks and OtterRestCapture
 * strings; one routine also uses ducks and raccoons. register turns each Case in CASES into a test
 * function, plus an environment and a test instance that use the capybara_test_pen structure. The
 * scenario routines share a small toolkit: spawn places an animal, seed rewrites its saved tag to
 * force a phase and elapsed time with AI off, and save/load/clone round-trip entity data with
 * codec-error checks. Most scenarios wait for the animal to land before seeding, and turn AI back
 * on only when they need phases to advance by themselves.
 */
package net.jallaro.friendlyanimals.testing;

import java.lang.reflect.Method;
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
 * Holds only static state and static routines, and the private constructor prevents instances.
 */
public final class SkunkRestRecoveryGameTests {
    /**
     * Deferred register of test-function consumers in the friendlyanimals namespace; register adds
     * the entries and then attaches it to the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS=DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION,"friendlyanimals");

    private SkunkRestRecoveryGameTests(){}

    /**
     * Builds identifiers in the mod namespace, used for the per-case environments and the test
     * structure.
     */
    private static Identifier id(String path){return Identifier.fromNamespaceAndPath("friendlyanimals",path);}

    /**
     * Does nothing unless the JVM was started with the friendlyanimals.gametests system property
     * set to true, because Boolean.getBoolean reads a system property. Each Case becomes a
     * deferred test function named after it. The holders are kept in the same order as CASES, so
     * the event listener can pair holder i with case i when it builds the test instances.
     */
    public static void register(IEventBus bus){
        if(!Boolean.getBoolean("friendlyanimals.gametests")) return;
        ArrayList<DeferredHolder<Consumer<GameTestHelper>,Consumer<GameTestHelper>>> registered=new ArrayList<>();
        for(Case test:CASES) registered.add(FUNCTIONS.register(test.name(),()->test.run()));
        // The register is attached only after every case's function has been added to it.
        FUNCTIONS.register(bus);
        bus.addListener((RegisterGameTestsEvent event)->{
            for(int i=0;i<CASES.size();i++){
                DeferredHolder<Consumer<GameTestHelper>,Consumer<GameTestHelper>> function=registered.get(i);
                Case testCase=CASES.get(i);
                // Each case gets its own environment, an AllOf with no members, registered under
                // the case name plus _environment.
                Holder<TestEnvironmentDefinition<?>> env=event.registerEnvironment(id(testCase.name()+"_environment"),new TestEnvironmentDefinition.AllOf());
                // The test reuses the function's id and runs in the capybara_test_pen structure.
                // It takes the case's tick count as its time limit, has zero setup ticks and is
                // marked required.
                event.registerTest(function.getId(),new FunctionGameTestInstance(function.getKey(),new TestData(env,id("capybara_test_pen"),testCase.ticks(),0,true)));
            }
        });
    }

    /**
     * Spawns the species' entity at relative (4,1,4) and sets its age: -24000 makes it a baby, 0
     * an adult. Every call uses the same spot, so routines that need many animals at once place
     * them themselves or discard each one before spawning the next.
     */
    private static FriendlyAnimal spawn(GameTestHelper h,AnimalSpecies species,boolean baby){
        FriendlyAnimal a=h.spawn(species.entityType(),4,1,4);
        a.setAge(baby?-24000:0);
        return a;
    }

    /**
     * Serialises the animal without its entity id into a new CompoundTag, passing registry access
     * so registry-backed fields can encode. Any problem the collector records fails the test.
     * Callers edit the returned tag and feed it to load or clone to simulate a world save.
     */
    private static CompoundTag save(GameTestHelper h,FriendlyAnimal a){
        ProblemReporter.Collector problems=new ProblemReporter.Collector();
        TagValueOutput out=TagValueOutput.createWithContext(problems,h.getLevel().registryAccess());
        a.saveWithoutId(out);
        h.assertTrue(problems.isEmpty(),"Saving capture data has no codec errors");
        return out.buildResult();
    }

    /**
     * Reads a tag back into an existing entity in place and fails the test on any reported
     * decoding problem. Callers use it both to inject edited fields and to check that a plain
     * save/load cycle changes nothing.
     */
    private static void load(GameTestHelper h,FriendlyAnimal a,CompoundTag tag){
        ProblemReporter.Collector problems=new ProblemReporter.Collector();
        a.load(TagValueInput.create(problems,h.getLevel().registryAccess(),tag));
        h.assertTrue(problems.isEmpty(),"Loading capture data has no codec errors");
    }

    /**
     * Creates a new entity of the same species type with the LOAD spawn reason and fills it from
     * the tag. Comparing the original with this copy shows what survives persistence rather than
     * what stays in memory; the copy is never added to the level.
     */
    private static FriendlyAnimal clone(GameTestHelper h,FriendlyAnimal a,CompoundTag tag){
        FriendlyAnimal copy=a.getSpecies().entityType().create(h.getLevel(),EntitySpawnReason.LOAD);
        h.assertTrue(copy!=null,"A real registered entity can be restored");
        load(h,copy,tag);
        return copy;
    }

    // setPhase is not public, so it is invoked reflectively
    private static void phase(FriendlyAnimal a,AnimalPhase phase){
        try{
            // getDeclaredMethod looks only at FriendlyAnimal itself, so setPhase must be declared
            // there; setAccessible bypasses its access modifier.
            Method m=FriendlyAnimal.class.getDeclaredMethod("setPhase",AnimalPhase.class);
            m.setAccessible(true);
            m.invoke(a,phase);
        }catch(ReflectiveOperationException e){
            // Any reflection failure, including an exception thrown inside setPhase, fails the
            // test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * Forces a phase with a chosen elapsed time by editing the saved tag and loading it back. AI
     * is turned off first; scenarios call setNoAi(false) later when they want phases to advance on
     * their own. The three capture keys are removed so no earlier history carries into the
     * scenario. The assertions elsewhere treat the loaded PhaseElapsed as game time minus the
     * phase start tick: an elapsed value of 17 puts the start tick 17 ticks in the past.
     */
    private static void seed(GameTestHelper h,FriendlyAnimal a,AnimalPhase phase,long elapsed){
        a.setNoAi(true);
        CompoundTag tag=save(h,a);
        // The phase is stored under its animation name.
        tag.putString("Phase",phase.animationName());
        tag.putLong("PhaseElapsed",elapsed);
        // Routines that probe canRest later reset this cooldown to 0, so the cooldown cannot be
        // the reason rest is refused.
        tag.putInt("RestCooldown",2400);
        tag.putBoolean("EatAfterStanding",false);
        tag.remove("OtterRiseCapture");
        tag.remove("OtterRecoveryCapture");
        tag.remove("OtterActionEntry");
        load(h,a,tag);
    }

    /**
     * Decodes a capture string, putting the raw data in the failure message if it is rejected, so
     * later assertions can read its fields directly.
     */
    private static OtterRestCapture capture(GameTestHelper h,String data){
        Optional<OtterRestCapture> value=OtterRestCapture.decode(data);
        h.assertTrue(value.isPresent(),"Server emitted a valid bounded source capture: "+data);
        return value.orElseThrow();
    }

    /**
     * Puts the animal 17 ticks into LYING and then switches it straight to IDLE. The assertions
     * require this interruption to open recovery at once and to leave movement unblocked. The food
     * and cancellation scenarios start from this state.
     */
    private static void recovery(GameTestHelper h,FriendlyAnimal a){
        seed(h,a,AnimalPhase.LYING,17);
        phase(a,AnimalPhase.IDLE);
        h.assertTrue(a.isOtterRestRecoveryActive(),"Direct rest interruption opens bounded otter recovery immediately");
        h.assertFalse(a.getPhase().blocksMovement(),"Recovery does not block escape movement");
    }

    /**
     * Feeds one carrot during recovery and checks that the benefit applies at once while the
     * eating animation is only queued. Health is first lowered by 2 so there is something to heal;
     * afterwards one of the two carrots must be used and health must be full. The capture string
     * and phase start tick recorded before the click must be unchanged afterwards. The saved tag
     * must hold EatAfterStanding true; because getBooleanOr defaults to false, a missing key also
     * fails.
     */
    private static void queueFood(GameTestHelper h,FriendlyAnimal a){
        a.setHealth(a.getMaxHealth()-2);
        a.setOnGround(true);
        Player player=h.makeMockPlayer(GameType.SURVIVAL);
        ItemStack carrots=new ItemStack(Items.CARROT,2);
        player.setItemInHand(InteractionHand.MAIN_HAND,carrots);
        String source=a.getOtterRecoveryCaptureData();
        long start=a.getPhaseStartTick();
        h.assertTrue(a.mobInteract(player,InteractionHand.MAIN_HAND).consumesAction(),"Beneficial food is accepted during recovery");
        h.assertValueEqual(1,carrots.getCount(),"Food benefit consumes exactly one item immediately");
        h.assertValueEqual(a.getMaxHealth(),a.getHealth(),"Food benefit heals immediately, before animation");
        // The phase must stay a locomotion phase rather than switching to an eating phase while
        // recovery runs.
        h.assertTrue(OtterRestCapture.isLocomotion(a.getPhase()),"Only the eating presentation waits");
        h.assertValueEqual(source,a.getOtterRecoveryCaptureData(),"Eating cannot replace captured rest history");
        h.assertValueEqual(start,a.getPhaseStartTick(),"Eating cannot restart recovery time");
        h.assertTrue(save(h,a).getBooleanOr("EatAfterStanding",false),"Food animation is explicitly queued");
    }

    /**
     * Checks the OtterRestCapture string codec on its own; nothing is spawned. Every phase except
     * GROOM is encoded at 0, 10, 50 and 100 percent of its duration in seconds, uses that same
     * fraction as its blend, and has WALK at .35 seconds as its previous phase. Each must decode
     * to an equal record. For a phase lasting 40 ticks at f=.5, the time is 40/20*.5 = 1.0
     * seconds.
     */
    private static void codec(GameTestHelper h){
        h.assertValueEqual(12,OtterRestCapture.RECOVERY_TICKS,"Approved presentation-only recovery duration is twelve ticks");

        for(AnimalPhase p:AnimalPhase.values()){
            if(p==AnimalPhase.GROOM) continue;
            for(float f:new float[]{0,.1f,.5f,1}){
                OtterRestCapture original=new OtterRestCapture(p,p.durationTicks()/20f*f,AnimalPhase.WALK,.35f,f,1_234_567_890_123L);
                h.assertValueEqual(original,OtterRestCapture.decode(original.encode()).orElseThrow(),"All legal phase/times round-trip exactly");
            }
        }

        // Every string here must decode to empty. The list covers empty input, unknown phase
        // names, GROOM in either case, NaN, infinite, negative and out-of-range numbers, a value
        // one past Long.MAX_VALUE, a seventh field and a 257-character string.
        for(String value:List.of("","unknown,0,idle,0,1,1","GROOM,0,idle,0,1,1","groom,0,idle,0,1,1","lying,NaN,idle,0,1,1","lying,Infinity,idle,0,1,1","lying,-.1,idle,0,1,1","lying,5,idle,0,1,1","lying,1,unknown,0,1,1","lying,1,idle,Infinity,1,1","lying,1,idle,0,NaN,1","lying,1,idle,0,-.1,1","lying,1,idle,0,1.1,1","lying,1,idle,0,1,-1","lying,1,idle,0,1,9223372036854775808","lying,1,idle,0,1,1,extra","x".repeat(257)))
            h.assertTrue(OtterRestCapture.decode(value).isEmpty(),"Malformed capture is rejected: "+value);
        // Null input must give an empty Optional rather than throw.
        h.assertTrue(OtterRestCapture.decode(null).isEmpty(),"Null capture is rejected");
        h.succeed();
    }

    /**
     * Spawns 24 skunks, one for each combination of stable phase (SITTING, LYING, SLEEP), elapsed
     * time (80, 81, 240, 241 ticks) and interruption (damage or player push). After whole 80-tick
     * loops, a reload must collapse elapsed time to one completed loop plus the remainder, and the
     * interruption capture must record that remainder. The record is local because only this
     * method uses it.
     */
    private static void stableLoopHistory(GameTestHelper h,boolean baby){
        record Fixture(FriendlyAnimal animal,AnimalPhase stable,int ticks,boolean urgent){}
        ArrayList<Fixture> fixtures=new ArrayList<>();
        int index=0;
        for(AnimalPhase stable:List.of(AnimalPhase.SITTING,AnimalPhase.LYING,AnimalPhase.SLEEP))
            for(int elapsed:new int[]{80,81,240,241})
                for(boolean urgent:new boolean[]{false,true}){
                    // Lays the fixtures on a five-column grid with 1.5-block spacing so they do
                    // not stack. Index 7 lands at x=1.5+2*1.5=4.5, z=1.5+1*1.5=3.0, and index 23
                    // at x=6.0, z=7.5.
                    float x=1.5f+(index%5)*1.5f;
                    float z=1.5f+(index/5)*1.5f;
                    index++;
                    FriendlyAnimal a=h.spawn(AnimalSpecies.SKUNK.entityType(),x,1,z);
                    a.setAge(baby?-24000:0);
                    fixtures.add(new Fixture(a,stable,elapsed,urgent));
                }

        // A one-element array, because the scheduled lambdas must increment a counter and captured
        // locals must be effectively final.
        int[] completed={0};
        Player player=h.makeMockPlayer(GameType.SURVIVAL);
        h.startSequence()
                .thenWaitUntil(()->{
                    for(Fixture f:fixtures)
                        h.assertTrue(f.animal().onGround(),"Loop-history fixtures genuinely land before their clocks start");
                })
                .thenExecute(()->{
                    for(Fixture f:fixtures){
                        // All fixtures are seeded at elapsed 0 in the same tick, and each is
                        // checked exactly its own tick count later, so the game-time difference
                        // must equal f.ticks().
                        seed(h,f.animal(),f.stable(),0);
                        h.runAfterDelay(f.ticks(),()->{
                            FriendlyAnimal a=f.animal();
                            h.assertValueEqual((long)f.ticks(),h.getLevel().getGameTime()-a.getPhaseStartTick(),"Fixture crosses complete real world-time animation loops");
                            load(h,a,save(h,a));
                            long restoredElapsed=h.getLevel().getGameTime()-a.getPhaseStartTick();
                            // The reloaded elapsed time must be 80 plus ticks modulo 80. Both 80
                            // and 240 reload as 80, and both 81 and 241 reload as 81, so any
                            // number of whole loops becomes exactly one.
                            h.assertValueEqual(80L+(f.ticks()%80),restoredElapsed,"Reload keeps one completed stable period instead of replaying action entry");
                            h.assertValueEqual(f.stable(),a.getPhase(),"Stable save/load keeps the real rest phase");
                            // Urgent fixtures take 1 generic damage and read the recovery capture;
                            // the others are pushed by the player and read the rise capture.
                            if(f.urgent())
                                h.assertTrue(a.hurtServer(h.getLevel(),a.damageSources().generic(),1),"Real damage interrupts stable loop boundary");
                            else a.push(player);

                            String data=f.urgent()?a.getOtterRecoveryCaptureData():a.getOtterRiseCaptureData();
                            OtterRestCapture source=capture(h,data);
                            h.assertValueEqual(f.stable(),source.phase(),"Stable loop source phase is retained");
                            // The remainder is converted at 20 ticks a second: 81 or 241 ticks
                            // give .05, and 80 or 240 give 0.
                            h.assertValueEqual((f.ticks()%80)/20f,source.seconds(),"Authored sample seconds wrap at the four-second loop");
                            // A rest that has run at least one full loop must report blend 1,
                            // unlike the partial blend that a one-tick-old entry reports in
                            // history.
                            h.assertValueEqual(1f,source.blend(),"A long-running stable rest cannot replay its initial action-entry blend");

                            // The capture string must also survive unchanged into a freshly
                            // created entity; the fixture is then discarded and counted.
                            FriendlyAnimal copy=clone(h,a,save(h,a));
                            h.assertValueEqual(data,f.urgent()?copy.getOtterRecoveryCaptureData():copy.getOtterRiseCaptureData(),"Loop-boundary capture survives actual save/load exactly");
                            a.discard();
                            completed[0]++;
                        });
                    }
                })
                .thenWaitUntil(()->h.assertValueEqual(fixtures.size(),completed[0],"All one-loop and three-loop rest captures were observed"))
                .thenSucceed();
    }

    /**
     * Follows a skunk through a one-tick-old SIT_DOWN entry that began from WALK at 7 ticks. It
     * then applies a player push, a damage interruption of the resulting rise, and every tick of
     * the 12-tick recovery. At each stage it compares in-memory state with a freshly loaded copy.
     */
    private static void history(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        Player player=h.makeMockPlayer(GameType.SURVIVAL);
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before source-history fixture"))
                .thenExecute(()->{
            // WALK at 7 elapsed ticks becomes the previous phase once SIT_DOWN is set; the rise
            // capture later reports it as 7/20 = .35 seconds.
            seed(h,a,AnimalPhase.WALK,7);
            phase(a,AnimalPhase.SIT_DOWN);
        }).thenExecuteAfter(1,()->{
            // thenExecuteAfter(1) runs one tick later, so the entry is exactly one tick old and
            // its captured time is 1/20 = .05 seconds.
            h.assertValueEqual(1L,h.getLevel().getGameTime()-a.getPhaseStartTick(),"Capture actually occurs one tick into action entry");
            FriendlyAnimal restored=clone(h,a,save(h,a));
            h.assertValueEqual(a.getPreviousPhase(),restored.getPreviousPhase(),"Saving directly during action entry retains its previous phase");
            h.assertValueEqual(a.getPreviousElapsedSeconds(),restored.getPreviousElapsedSeconds(),"Saving directly during action entry retains its previous sample");
            // Pushing both the original and the restored copy checks that a reload during entry
            // produces the same rise capture as the uninterrupted entity.
            a.push(player);
            restored.push(player);
            OtterRestCapture rise=capture(h,a.getOtterRiseCaptureData());
            h.assertValueEqual(AnimalPhase.SIT_DOWN,rise.phase(),"A real player push captures partial lowering");
            h.assertValueEqual(.05f,rise.seconds(),"Partial rest capture retains exact elapsed seconds");
            h.assertValueEqual(AnimalPhase.WALK,rise.previous(),"Rise retains the original entry locomotion leaf");
            h.assertValueEqual(.35f,rise.previousSeconds(),"Rise retains pre-entry source elapsed");
            h.assertValueEqual(.103515625f,rise.blend(),"Rise retains the actual in-progress entry blend");
            h.assertValueEqual(a.getOtterRiseCaptureData(),restored.getOtterRiseCaptureData(),"Reloaded entry produces the same authored rise capture");
            // Pinning the rise to 1 elapsed tick through the tag makes the interruption point
            // known, so the exit capture's .05 seconds is deterministic.
            CompoundTag tag=save(h,a);
            tag.putLong("PhaseElapsed",1);
            load(h,a,tag);
            // Damage must move the rising animal straight to IDLE and record the interrupted
            // SIT_TO_STAND as the recovery capture, while the earlier rise capture stays nested
            // and unchanged.
            h.assertTrue(a.hurtServer(h.getLevel(),a.damageSources().generic(),1),"A real damage event interrupts the partial rise");
            h.assertValueEqual(AnimalPhase.IDLE,a.getPhase(),"Damage releases movement immediately");
            OtterRestCapture exit=capture(h,a.getOtterRecoveryCaptureData());
            h.assertValueEqual(AnimalPhase.SIT_TO_STAND,exit.phase(),"Urgent exit captures the rise");
            h.assertValueEqual(.05f,exit.seconds(),"Urgent exit retains partial rise time");
            h.assertValueEqual(rise.encode(),a.getOtterRiseCaptureData(),"Urgent exit retains complete nested entry source");

            // Visits recovery ticks 0 through 11; 12 equals RECOVERY_TICKS, the elapsed value that
            // invalidAndExpired treats as expired. For each tick the elapsed time is forced
            // through the tag. Three locomotion switches must then leave the start tick and both
            // captures untouched, and a fresh copy must report the same elapsed time and captures
            // and still be in recovery.
            for(int elapsed=0;elapsed<12;elapsed++){
                tag=save(h,a);
                tag.putLong("PhaseElapsed",elapsed);
                load(h,a,tag);
                // The start tick right after the forced load serves as the reference for the mode
                // changes below.
                long epoch=a.getPhaseStartTick();
                for(AnimalPhase next:List.of(AnimalPhase.WALK,AnimalPhase.IDLE,AnimalPhase.WALK)){
                    phase(a,next);
                    h.assertValueEqual(next,a.getPhase(),"Locomotion mode changes normally");
                    h.assertValueEqual(epoch,a.getPhaseStartTick(),"Repeated mode changes retain one recovery epoch");
                    h.assertValueEqual(exit.encode(),a.getOtterRecoveryCaptureData(),"Repeated modes retain immutable exit source");
                    h.assertValueEqual(rise.encode(),a.getOtterRiseCaptureData(),"Repeated modes retain immutable entry source");
                }
                FriendlyAnimal copy=clone(h,a,save(h,a));
                h.assertValueEqual((long)elapsed,h.getLevel().getGameTime()-copy.getPhaseStartTick(),"Real save/load preserves each recovery tick");
                h.assertValueEqual(a.getOtterRecoveryCaptureData(),copy.getOtterRecoveryCaptureData(),"Real save/load preserves each exit capture");
                h.assertValueEqual(a.getOtterRiseCaptureData(),copy.getOtterRiseCaptureData(),"Real save/load preserves each nested entry capture");
                h.assertTrue(copy.isOtterRestRecoveryActive(),"Active saved recovery remains active");
            }
        }).thenSucceed();
    }

    /**
     * Checks that a meal queued during recovery survives a reload and an ignored manual rest
     * input, and that natural rest is refused even with zero cooldown. Once AI runs, the queued
     * eating must start 12 or 13 ticks after the recovery start and clear both the recovery and
     * the queue.
     */
    private static void foodAndManual(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        // An array holder, so the later wait block can read the start tick recorded in the first
        // block.
        long[] start={0};
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before food fixture"))
                .thenExecute(()->{
            recovery(h,a);
            queueFood(h,a);
            CompoundTag natural=save(h,a);
            // Zeroing RestCooldown and reloading removes the cooldown as a reason for canRest to
            // return false, so the assertion isolates the recovery gate.
            natural.putInt("RestCooldown",0);
            load(h,a,natural);
            try{
                // canRest is not public, so it is called reflectively like setPhase, and its
                // Boolean result is unboxed for the assertion.
                Method canRest=FriendlyAnimal.class.getDeclaredMethod("canRest");
                canRest.setAccessible(true);
                h.assertFalse((Boolean)canRest.invoke(a),"Natural rest is explicitly ineligible during recovery");
            }catch(ReflectiveOperationException e){
                throw new AssertionError(e);
            }

            String source=a.getOtterRecoveryCaptureData();
            start[0]=a.getPhaseStartTick();
            Player player=h.makeMockPlayer(GameType.SURVIVAL);
            // A sneaking player with an empty main hand is the manual rest input that
            // babyManualRest shows being accepted outside recovery. Here neither that click nor a
            // push may change the IDLE phase.
            player.setShiftKeyDown(true);
            player.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);
            a.mobInteract(player,InteractionHand.MAIN_HAND);
            a.push(player);
            h.assertValueEqual(AnimalPhase.IDLE,a.getPhase(),"Manual rest click/player push cannot nest a new action during recovery");
            h.assertValueEqual(source,a.getOtterRecoveryCaptureData(),"Manual input retains recovery source");
            h.assertTrue(save(h,a).getBooleanOr("EatAfterStanding",false),"Ignored rest click does not cancel already accepted food animation");

            load(h,a,save(h,a));
            h.assertTrue(save(h,a).getBooleanOr("EatAfterStanding",false),"Queued food survives real save/load");
            // AI is turned on only after all the checks, so from here the phase can advance by
            // itself toward EAT_START.
            a.setNoAi(false);
        }).thenWaitUntil(()->{
            h.assertValueEqual(AnimalPhase.EAT_START,a.getPhase(),"Queued eating starts once recovery is finished");
            long elapsed=a.getPhaseStartTick()-start[0];
            // The EAT_START start tick must fall 12 or 13 ticks after the recovery start, which is
            // RECOVERY_TICKS with one tick of tolerance.
            h.assertTrue(elapsed>=12&&elapsed<=13,"Queued presentation starts at the original recovery endpoint: "+elapsed);
            h.assertFalse(a.isOtterRestRecoveryActive(),"Completed recovery cannot remain active");
            h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty(),"Completed recovery clears its history");
            // The true default means the key must be present and false for this to pass.
            h.assertFalse(save(h,a).getBooleanOr("EatAfterStanding",true),"Completed queue is consumed exactly once");
        }).thenSucceed();
    }

    /**
     * Ends a recovery that still holds a queued meal by reloading it with 12 elapsed ticks. It
     * then feeds sweet berries from a server player placed in the level. The berries must apply
     * their growth or breeding effect, start EAT_START at once and clear the stale queue. With AI
     * on, a single EAT_START, EAT, EAT_END sequence must then reach IDLE.
     */
    private static void postExpiryFood(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        long[] eatingStart={0};
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before post-expiry food fixture"))
                .thenExecute(()->{
                    recovery(h,a);
                    queueFood(h,a);
                    CompoundTag expired=save(h,a);
                    // Twelve equals RECOVERY_TICKS, the first elapsed value at which the following
                    // assertion expects recovery to be over.
                    expired.putLong("PhaseElapsed",12);
                    load(h,a,expired);
                    a.setOnGround(true);
                    h.assertFalse(a.isOtterRestRecoveryActive(),"Saved recovery has genuinely expired");
                    h.assertTrue(save(h,a).getBooleanOr("EatAfterStanding",false),"Old accepted benefit still has a pending animation");

                    ServerPlayer player=h.makeMockServerPlayerInLevel();
                    player.setGameMode(GameType.SURVIVAL);
                    ItemStack berries=new ItemStack(Items.SWEET_BERRIES,2);
                    int ageBefore=a.getAge();
                    // Babies and adults need different eligibility: a baby must be able to age up,
                    // and an adult must be at age 0 and able to fall in love. Sweet berries must
                    // also count as breeding food.
                    if(baby) h.assertTrue(ageBefore<0&&a.canAgeUp(),"Restored baby is growth-eligible");
                    else h.assertValueEqual(0,ageBefore,"Restored adult is breeding-age eligible");
                    h.assertTrue((baby?a.canAgeUp():a.canFallInLove())&&a.isBreedingFood(berries),"The second benefit meets real vanilla/mod eligibility");
                    player.setItemInHand(InteractionHand.MAIN_HAND,berries);
                    h.assertTrue(a.mobInteract(player,InteractionHand.MAIN_HAND).consumesAction(),"Another independently eligible beneficial food click is accepted");
                    h.assertValueEqual(1,berries.getCount(),"Second benefit consumes exactly one treat");
                    // For a baby, the berries must move its age toward 0 without reaching
                    // adulthood or enabling love mode; for an adult, they must enable love mode.
                    if(baby){
                        h.assertTrue(a.getAge()>ageBefore&&a.getAge()<0,"The second click really advances baby growth");
                        h.assertFalse(a.isInLove(),"Baby growth does not enable breeding");
                    }else h.assertTrue(a.isInLove(),"The second click really applies its breeding benefit");
                    h.assertValueEqual(AnimalPhase.EAT_START,a.getPhase(),"Post-expiry food starts immediate chewing");
                    h.assertFalse(save(h,a).getBooleanOr("EatAfterStanding",true),"Immediate chewing consumes the stale queued presentation");
                    eatingStart[0]=a.getPhaseStartTick();
                    a.setNoAi(false);
                })
                .thenWaitUntil(()->h.assertValueEqual(AnimalPhase.EAT,a.getPhase(),"The one eating sequence reaches its main loop"))
                .thenWaitUntil(()->h.assertValueEqual(AnimalPhase.EAT_END,a.getPhase(),"The one eating sequence reaches its actual end clip"))
                .thenWaitUntil(()->{
                    h.assertValueEqual(AnimalPhase.IDLE,a.getPhase(),"EAT_END releases to IDLE without a second EAT_START");
                    long elapsed=a.getPhaseStartTick()-eatingStart[0];
                    // The IDLE start tick must fall 70 to 73 ticks after eating began.
                    h.assertTrue(elapsed>=70&&elapsed<=73,"Exactly one authored eating cycle completes: "+elapsed);
                    h.assertFalse(save(h,a).getBooleanOr("EatAfterStanding",true),"Completed chewing cannot leave a duplicate queue");
                })
                .thenSucceed();
    }

    /**
     * Lifts the skunk one block with gravity off during recovery, so the 12 recovery ticks run out
     * while it is unsupported. Fourteen ticks later the recovery must be gone, the phase still
     * locomotion and the meal still queued, also after a reload. Gravity is then restored, and the
     * queued EAT_START must begin once the skunk lands.
     */
    private static void airborneFood(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before airborne queue fixture"))
                .thenExecute(()->{
            recovery(h,a);
            queueFood(h,a);
            a.setNoGravity(true);
            a.setPos(a.getX(),a.getY()+1,a.getZ());
            a.setOnGround(false);
            // Zero velocity with gravity off keeps the animal hovering one block up, so onGround
            // stays false through the expiry.
            a.setDeltaMovement(0,0,0);
            a.setNoAi(false);
        }).thenExecuteAfter(14,()->{
            h.assertFalse(a.onGround(),"Recovery genuinely expires without support");
            h.assertFalse(a.isOtterRestRecoveryActive(),"Airborne expiry cannot restart recovery");
            h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty(),"Expired capture is cleaned up independently");
            h.assertTrue(OtterRestCapture.isLocomotion(a.getPhase()),"Chewing cannot start unsupported");
            h.assertTrue(save(h,a).getBooleanOr("EatAfterStanding",false),"Food animation remains queued after airborne expiry");

            load(h,a,save(h,a));
            h.assertTrue(save(h,a).getBooleanOr("EatAfterStanding",false),"Expired airborne food queue survives reload");
            // Gravity returns only after the airborne checks, so the landing happens inside the
            // following wait.
            a.setNoGravity(false);
        }).thenWaitUntil(()->{
            h.assertTrue(a.onGround(),"Real gravity returns the otter to the support plane");
            h.assertValueEqual(AnimalPhase.EAT_START,a.getPhase(),"Pending food animation starts once the otter lands");
            h.assertFalse(save(h,a).getBooleanOr("EatAfterStanding",true),"Landing consumes the pending queue exactly once");
        }).thenSucceed();
    }

    /**
     * With a meal queued during recovery, one point of generic damage must clear the queue. The
     * recovery start tick, the capture string and the freedom to move must stay unchanged.
     * Everything runs in one tick with AI still off.
     */
    private static void damageCancellation(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before damage fixture"))
                .thenExecute(()->{
            recovery(h,a);
            queueFood(h,a);
            long epoch=a.getPhaseStartTick();
            String source=a.getOtterRecoveryCaptureData();
            h.assertTrue(a.hurtServer(h.getLevel(),a.damageSources().generic(),1),"Damage is actually applied");
            h.assertFalse(save(h,a).getBooleanOr("EatAfterStanding",true),"Damage cancels pending chewing");
            h.assertValueEqual(epoch,a.getPhaseStartTick(),"Damage during recovery does not restart its epoch");
            h.assertValueEqual(source,a.getOtterRecoveryCaptureData(),"Damage during recovery cannot recapture a different source");
            h.assertFalse(a.getPhase().blocksMovement(),"Danger remains free to escape");
        }).thenSucceed();
    }

    /**
     * Floods a 3x3 area two blocks high around the spawn point (relative x and z 3 to 5, y 1 to 2)
     * during recovery, then turns AI on and waits until the skunk is in water. The queued meal
     * must be cleared and the phase must be locomotion, while the recovery start tick and capture
     * stay as they were.
     */
    private static void waterCancellation(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        // Single-element arrays let the wait lambda read values set in the earlier block.
        long[] epoch={0};
        String[] source={""};
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before water fixture"))
                .thenExecute(()->{
            recovery(h,a);
            queueFood(h,a);
            epoch[0]=a.getPhaseStartTick();
            source[0]=a.getOtterRecoveryCaptureData();
            for(int x=3;x<=5;x++)for(int z=3;z<=5;z++)for(int y=1;y<=2;y++)
                h.setBlock(new BlockPos(x,y,z), Blocks.WATER);
            a.setNoAi(false);
        }).thenWaitUntil(()->{
            h.assertTrue(a.isInWater(),"Real fluid state is entered");
            h.assertFalse(save(h,a).getBooleanOr("EatAfterStanding",true),"Water cancels pending chewing");
            h.assertTrue(OtterRestCapture.isLocomotion(a.getPhase()),"Water frees land phase movement");
            h.assertValueEqual(epoch[0],a.getPhaseStartTick(),"Water mode change keeps original recovery epoch");
            h.assertValueEqual(source[0],a.getOtterRecoveryCaptureData(),"Water keeps dormant land source separate");
        }).thenSucceed();
    }

    /**
     * Starts from one valid recovery tag and reloads edited copies of it. Some copies carry very
     * large elapsed values, others carry malformed or non-rest strings in both capture fields.
     * None may activate recovery, and both capture fields must load empty. Reloading the untouched
     * tag at the end must restore an active recovery with the original capture string.
     */
    private static void invalidAndExpired(GameTestHelper h,boolean baby){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,baby);
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Otter settles before expiry fixture"))
                .thenExecute(()->{
            recovery(h,a);
            CompoundTag good=save(h,a);
            // Elapsed values run from exactly RECOVERY_TICKS up to Long.MAX_VALUE, and each must
            // read as expired.
            for(long elapsed:new long[]{12,80,10_000_000,Long.MAX_VALUE}){
                // copy() keeps each case's edits out of good, which is reused for every case and
                // for the final reload.
                CompoundTag tag=good.copy();
                tag.putLong("PhaseElapsed",elapsed);
                load(h,a,tag);
                h.assertFalse(a.isOtterRestRecoveryActive(),"Expired or wrapped elapsed cannot revive recovery");
                h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty(),"Expired history is not restored");
                h.assertTrue(a.getOtterRiseCaptureData().isEmpty(),"Expired nested source is not restored");
            }
            // The strings cover an undecodable value, a NaN time, a capture whose phase is IDLE
            // rather than a rest phase, and GROOM. The same string goes into both capture fields.
            for(String malformed:List.of("garbage","lying,NaN,idle,0,1,1","idle,0,walk,0,1,1","groom,0,idle,0,1,1")){
                CompoundTag tag=good.copy();
                tag.putString("OtterRecoveryCapture",malformed);
                tag.putString("OtterRiseCapture",malformed);
                load(h,a,tag);
                h.assertFalse(a.isOtterRestRecoveryActive(),"Invalid or nonrest exit cannot create active recovery");
                h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty()&&a.getOtterRiseCaptureData().isEmpty(),"Invalid source fields are discarded");
            }
            load(h,a,good);
            CompoundTag live=save(h,a);
            h.assertTrue(a.isOtterRestRecoveryActive(),"Valid capture remains loadable after invalid cases");
            h.assertValueEqual(good.getStringOr("OtterRecoveryCapture",""),live.getStringOr("OtterRecoveryCapture",""),"Validation cannot rewrite valid capture metadata");
        }).thenSucceed();
    }

    /**
     * Walks a baby skunk through the manual rest route with a sneaking, empty-handed player. The
     * first click from IDLE enters SIT_DOWN even though canRest is false with zero cooldown, and
     * AI carries it to SITTING. A second click enters SIT_TO_LIE, and AI carries it to LYING. A
     * push then requests LIE_TO_STAND with a rise capture whose phase is LYING.
     */
    private static void babyManualRest(GameTestHelper h){
        FriendlyAnimal a=spawn(h,AnimalSpecies.SKUNK,true);
        Player player=h.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);
        h.startSequence()
                .thenWaitUntil(()->h.assertTrue(a.onGround(),"Baby genuinely lands before manual rest"))
                .thenExecute(()->{
            // seed turns AI off, so the first click is judged with the baby standing in IDLE; AI
            // is re-enabled after the click so SIT_DOWN can complete.
            seed(h,a,AnimalPhase.IDLE,7);
            CompoundTag natural=save(h,a);
            natural.putInt("RestCooldown",0);
            load(h,a,natural);
            a.setOnGround(true);
            try{
                Method canRest=FriendlyAnimal.class.getDeclaredMethod("canRest");
                canRest.setAccessible(true);
                h.assertFalse((Boolean)canRest.invoke(a),"The baby remains ineligible for automatic rest outside recovery");
            }catch(ReflectiveOperationException e){
                throw new AssertionError(e);
            }
            h.assertTrue(a.mobInteract(player,InteractionHand.MAIN_HAND).consumesAction(),"Actual sneak-empty-hand interaction is accepted for the baby");
            h.assertValueEqual(AnimalPhase.SIT_DOWN,a.getPhase(),"Manual interaction enters the authored baby sitting route");
            a.setNoAi(false);
        }).thenWaitUntil(()->h.assertValueEqual(AnimalPhase.SITTING,a.getPhase(),"The real baby sitting entry completes"))
                .thenExecute(()->{
            a.mobInteract(player,InteractionHand.MAIN_HAND);
            h.assertValueEqual(AnimalPhase.SIT_TO_LIE,a.getPhase(),"The second manual click enters the lying route");
        }).thenWaitUntil(()->h.assertValueEqual(AnimalPhase.LYING,a.getPhase(),"The real baby lying transition completes"))
                .thenExecute(()->{
            a.push(player);
            h.assertValueEqual(AnimalPhase.LIE_TO_STAND,a.getPhase(),"A real player collision requests the authored baby rise");
            h.assertValueEqual(AnimalPhase.LYING,capture(h,a.getOtterRiseCaptureData()).phase(),"Manual-rest rise keeps its exact baby source");
            h.assertTrue(a.isBaby(),"The fixture remains a baby throughout the complete manual interaction route");
        }).thenSucceed();
    }

    /**
     * Runs the same interruption on adult and baby ducks and raccoons. Leaving LYING for IDLE must
     * produce no captures and no recovery, and a capture injected into the saved tag must not
     * activate recovery. A sneaking empty-hand click must still enter SIT_DOWN at once. Each
     * control is discarded before the next spawns at the same spot, and all four run in a single
     * tick.
     */
    private static void negativeControls(GameTestHelper h){
        for(AnimalSpecies species:List.of(AnimalSpecies.DUCK,AnimalSpecies.RACCOON))
            for(boolean baby:new boolean[]{false,true}){
                FriendlyAnimal a=spawn(h,species,baby);
                a.setOnGround(true);
                seed(h,a,AnimalPhase.LYING,7);
                phase(a,AnimalPhase.IDLE);
                h.assertTrue(a.getOtterRecoveryCaptureData().isEmpty()&&a.getOtterRiseCaptureData().isEmpty(),"Only otters capture recovery state");
                h.assertFalse(a.isOtterRestRecoveryActive(),"Other species do not gain otter recovery gating");

                CompoundTag tag=save(h,a);
                // The injected value comes from the codec's own encode of a LYING capture rather
                // than a hand-written string.
                tag.putString("OtterRecoveryCapture",new OtterRestCapture(AnimalPhase.LYING,.35f,AnimalPhase.IDLE,0,1,1).encode());
                load(h,a,tag);
                h.assertFalse(a.isOtterRestRecoveryActive(),"Injected otter capture cannot activate on another species");

                Player player=h.makeMockPlayer(GameType.SURVIVAL);
                player.setShiftKeyDown(true);
                player.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);
                a.setOnGround(true);
                a.mobInteract(player,InteractionHand.MAIN_HAND);
                h.assertValueEqual(AnimalPhase.SIT_DOWN,a.getPhase(),"Other variants retain immediate prototype rest interaction");
                h.assertValueEqual(baby,a.isBaby(),"Control retains its age identity");
                a.discard();
            }
        h.succeed();
    }

    /**
     * One registered test: name is both the function id path and the environment prefix, run is
     * the scenario, and ticks is the test's time limit.
     */
    private record Case(String name,Consumer<GameTestHelper> run,int ticks){}

    /**
     * Six tests: an adult and a baby variant of three scenarios, paired with the deferred holders
     * by list index in register. Although declared last, this field is set during class
     * initialisation, before register can be called. The 340-tick limits leave room for the
     * 241-tick fixtures after landing.
     */
    private static final List<Case> CASES=List.of(
            new Case("skunk_stable_loop_capture_history",h->stableLoopHistory(h,false),340),
            new Case("skunk_action_entry_rise_recovery_reload",h->history(h,false),80),
            new Case("skunk_recovery_food_manual_ingress",h->foodAndManual(h,false),100),
            new Case("baby_skunk_stable_loop_capture_history",h->stableLoopHistory(h,true),340),
            new Case("baby_skunk_action_entry_rise_recovery_reload",h->history(h,true),80),
            new Case("baby_skunk_recovery_food_manual_ingress",h->foodAndManual(h,true),100));

}
