/*
 * Defines and registers NeoForge game tests that drive real FriendlyAnimal ducks through panic,
 * family relay, NoAI, save/restore and water-escape scenarios. Each Case pairs a test name with a
 * body and a tick limit. register turns every Case into a TEST_FUNCTION entry and, when
 * RegisterGameTestsEvent fires, into a test bound to its own empty environment and the shared pen
 * structure. Bodies build terrain with pen, spawn ducks, apply real damage at a scheduled tick and
 * check state through runAtTickTime callbacks. Tick-event auditors check invariants on every
 * entity tick, keep the first failure, rethrow it from later scheduled callbacks, and unregister
 * themselves when the test ends.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DuckFamilyPanicGameTests {
    private static final Logger LOGGER = LoggerFactory.getLogger(DuckFamilyPanicGameTests.class);
    /**
     * Collects the test bodies as TEST_FUNCTION entries under the friendlyanimals namespace; every
     * entry is added in register before this register is attached to the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
            BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * ticks is the per-test tick limit handed to TestData. Each body must call succeed before that
     * many ticks pass, so its final scheduled check sits below the limit, for example at tick 135
     * in a 160-tick case.
     */
    private record Case(String name, Consumer<GameTestHelper> run, int ticks) {}
    /**
     * register pairs these entries with their deferred holders by list index, so this order also
     * fixes the registration order. The water variants come in two forms: without a seed the ducks
     * keep their own random, and the _seed_N cases reseed both ducks with 0 to 3 so a baby axis
     * run can be repeated exactly.
     */
    private static final List<Case> CASES = List.of(
            new Case("duck_panic_damage_acceptance", DuckFamilyPanicGameTests::damageAcceptance, 160),
            new Case("duck_panic_caregiver_one_shot", h -> familyRelay(h, false), 180),
            new Case("duck_panic_young_one_shot", h -> familyRelay(h, true), 180),
            new Case("duck_panic_noai_discards_danger", DuckFamilyPanicGameTests::noAi, 120),
            new Case("duck_panic_autosave_restore", DuckFamilyPanicGameTests::autosaveRestore, 140),
            new Case("duck_panic_orphan_dry_escape", DuckFamilyPanicGameTests::orphanEscape, 240),
            new Case("duck_panic_shared_path_budget", DuckFamilyPanicGameTests::sharedBudget, 260),
            new Case("duck_panic_older_relay_cannot_replace_new_hit",
                    DuckFamilyPanicGameTests::lateOlderRelay, 160),
            new Case("duck_panic_suspended_route_identity_guard",
                    DuckFamilyPanicGameTests::suspendedRouteIdentityGuard, 180),
            new Case("duck_panic_water_adult_axis", h -> waterEscape(h, false, false), 280),
            new Case("duck_panic_water_adult_diagonal", h -> waterEscape(h, false, true), 280),
            new Case("duck_panic_water_baby_axis", h -> waterEscape(h, true, false), 280),
            new Case("duck_panic_water_baby_diagonal", h -> waterEscape(h, true, true), 280),
            new Case("duck_panic_water_baby_axis_seed_0", h -> waterEscape(h, true, false, 0L), 280),
            new Case("duck_panic_water_baby_axis_seed_1", h -> waterEscape(h, true, false, 1L), 280),
            new Case("duck_panic_water_baby_axis_seed_2", h -> waterEscape(h, true, false, 2L), 280),
            new Case("duck_panic_water_baby_axis_seed_3", h -> waterEscape(h, true, false, 3L), 280),
            new Case("duck_panic_caregiver_mixed_shore_regroup", h -> mixedShoreFamily(h, false), 600),
            new Case("duck_panic_young_mixed_shore_regroup", h -> mixedShoreFamily(h, true), 600));

    private DuckFamilyPanicGameTests() {}
    /**
     * Builds identifiers in the friendlyanimals namespace for the per-test environments and the
     * pen structure.
     */
    private static Identifier id(String path){return Identifier.fromNamespaceAndPath("friendlyanimals",path);}

    /**
     * Does nothing unless the JVM system property friendlyanimals.gametests is exactly true and
     * friendlyanimals.duckFamilyUnloadOnly is not; Boolean.getBoolean treats an absent property as
     * false. The terrain tests in DuckEscapeTerrainGameTests are registered first, on the same
     * bus.
     */
    public static void register(IEventBus bus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests")
                || Boolean.getBoolean("friendlyanimals.duckFamilyUnloadOnly")) return;
        DuckEscapeTerrainGameTests.register(bus);
        List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered = new ArrayList<>();
        // Each supplier returns the Case body itself. The holders are kept in CASES order so the
        // listener below can fetch each test's registry key by the same index.
        for (Case test : CASES) registered.add(FUNCTIONS.register(test.name(),() -> test.run()));
        // Attaching the deferred register to the bus after every entry has been added lets all of
        // them enter TEST_FUNCTION when the registry event runs.
        FUNCTIONS.register(bus);
        // For each Case, registers an environment named after the test with an empty AllOf
        // definition, so no extra world setup runs. It then registers a FunctionGameTestInstance
        // that uses the duck_family_test_pen structure, the Case tick limit, zero setup ticks and
        // required set to true.
        bus.addListener((RegisterGameTestsEvent event) -> {
            for(int i=0;i<CASES.size();i++){
                Case test=CASES.get(i);
                DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function=registered.get(i);
                Holder<TestEnvironmentDefinition<?>> environment=event.registerEnvironment(
                        id(test.name()+"_environment"),new TestEnvironmentDefinition.AllOf());
                event.registerTest(function.getId(),new FunctionGameTestInstance(
                        function.getKey(),new TestData(environment,id("duck_family_test_pen"),
                                test.ticks(),0,true)));
            }
        });
    }

    /**
     * Lays a 25 by 25 sandstone slab four blocks thick (y 0 to 3) and a three-high border wall at
     * y 4 to 6 on the outer ring, so ducks spawned at y 4 stand on the floor and stay inside.
     * Coordinates are relative to the test structure. The water scenarios later replace parts of
     * this floor with water.
     */
    private static void pen(GameTestHelper h){
        for(int x=0;x<25;x++)for(int z=0;z<25;z++){
            for(int y=0;y<=3;y++)h.setBlock(new BlockPos(x,y,z),Blocks.SMOOTH_SANDSTONE);
            if(x==0||x==24||z==0||z==24)for(int y=4;y<=6;y++)
                h.setBlock(new BlockPos(x,y,z),Blocks.SMOOTH_SANDSTONE);
        }
    }

    /**
     * Spawns an adult with the COMMAND reason at relative height 4, on top of the pen floor;
     * setAge(0) makes it an adult. The null assertion fails the test before any setter runs on a
     * missing entity.
     */
    private static FriendlyAnimal adult(GameTestHelper h,double x,double z){
        FriendlyAnimal duck=AnimalSpecies.DUCK.entityType().create(
                h.getLevel(),EntitySpawnReason.COMMAND);
        h.assertTrue(duck!=null,"Duck is constructible");
        duck.setAge(0);duck.setPos(h.absoluteVec(new Vec3(x,4,z)));h.getLevel().addFreshEntity(duck);
        return duck;
    }

    /**
     * Creates a baby through the real breeding path, passing the parent as both partners, so
     * whatever family link getBreedOffspring sets up is what linked later checks. setBaby(true)
     * makes it a baby whatever age the factory assigned. Position and admission follow the same
     * rule as adult.
     */
    private static FriendlyAnimal child(GameTestHelper h,FriendlyAnimal parent,double x,double z){
        FriendlyAnimal baby=parent.getBreedOffspring(h.getLevel(),parent);
        h.assertTrue(baby!=null,"Actual breeding factory creates a baby with provisional identity");
        baby.setBaby(true);
        baby.setPos(h.absoluteVec(new Vec3(x,4,z)));h.getLevel().addFreshEntity(baby);
        return baby;
    }

    private static DuckFamilyState.View family(FriendlyAnimal duck){return duck.duckFamily().view();}
    /**
     * Asserts both directions of the family link: the baby names the parent as caregiver, and the
     * parent lists the baby among its dependents. A one-sided link fails one of the two
     * assertions.
     */
    private static void linked(GameTestHelper h,FriendlyAnimal parent,FriendlyAnimal baby){
        h.assertValueEqual(parent.getUUID(),family(baby).caregiverUuid(),
                "Escape retains caregiver UUID");
        h.assertTrue(family(parent).dependents().stream().anyMatch(
                        d -> d.uuid().equals(baby.getUUID())),
                "Escape retains mutually acknowledged dependent UUID");
    }
    /**
     * Scans the wrapped goals on the goal selector and reports true only while a PanicGoal among
     * them is running. The scenarios use this as the live signal that panic has taken over
     * movement, separate from the coordinator's episode counters.
     */
    private static boolean running(FriendlyAnimal duck){
        return duck.goalSelector.getAvailableGoals().stream().anyMatch(
                g -> g.getGoal() instanceof PanicGoal p && p.isRunning());
    }

    /**
     * Serializes the entity as an autosave would, without its type id, into a TagValueOutput that
     * carries registry access. Any problem the collector records fails the test before the tag is
     * returned.
     */
    private static CompoundTag save(GameTestHelper h,FriendlyAnimal duck){
        ProblemReporter.Collector errors=new ProblemReporter.Collector();
        TagValueOutput output=TagValueOutput.createWithContext(
                errors,h.getLevel().registryAccess());
        duck.saveWithoutId(output);
        h.assertTrue(errors.isEmpty(),"Autosave serializes without errors");
        return output.buildResult();
    }

    /**
     * Builds a fresh duck with the LOAD reason and feeds it the saved tag. The result is not yet
     * in the level; callers admit it with addFreshEntity, which lets tests check its state both
     * before and after admission.
     */
    private static FriendlyAnimal restore(GameTestHelper h,CompoundTag data){
        FriendlyAnimal duck=AnimalSpecies.DUCK.entityType().create(
                h.getLevel(),EntitySpawnReason.LOAD);
        ProblemReporter.Collector errors=new ProblemReporter.Collector();
        duck.load(TagValueInput.create(errors,h.getLevel().registryAccess(),data));
        h.assertTrue(errors.isEmpty(),"Entity restore parses without errors");
        return duck;
    }

    /**
     * Per-tick auditor for a fixed set of ducks. After each of their entity ticks it checks the
     * family view's bounds and the shared path-search budget, and counts observations and requests
     * per duck. IdentityHashMap keys by object, so a restored copy of a duck is not tracked.
     */
    private static final class TickAudit {
        private final GameTestHelper h;
        /**
         * Active-tick value of each duck's last path request, seeded with -1000 so the first
         * request always clears the ten-tick gap: a first request at activeTicks 5 gives 5 -
         * (-1000) = 1005.
         */
        private final Map<FriendlyAnimal,Long> lastRequest=new IdentityHashMap<>();
        private final Map<FriendlyAnimal,Integer> requests=new IdentityHashMap<>();
        /**
         * First assertion failure raised inside the event listener. It is kept here and rethrown
         * by check or finish from a scheduled test callback. Once it is set, the listener stops
         * checking.
         */
        private GameTestException failure;
        private int observations;

        TickAudit(GameTestHelper h,List<FriendlyAnimal> ducks){
            this.h=h;
            for(FriendlyAnimal duck:ducks){lastRequest.put(duck,-1000L);requests.put(duck,0);}
            Consumer<EntityTickEvent.Post> observer=event -> {
                // Skips entities outside the audited set, and stops after the first failure or
                // once the test is done, so later ticks cannot overwrite the stored failure.
                if(!(event.getEntity() instanceof FriendlyAnimal duck)
                        || !lastRequest.containsKey(duck) || failure!=null || h.testInfo.isDone()) return;
                try{
                    DuckFamilyState.View view=family(duck);
                    // Bounds checked on every observed tick: at most one path search per game
                    // tick, at most 128 snapshot visits, at most 16 dependents and at most 24
                    // breadcrumbs.
                    h.assertTrue(view.pathSearchesThisTick()<=1,
                            "One shared path request per actual game tick");
                    h.assertTrue(view.snapshotVisits()<=128,
                            "Panic never expands the loaded snapshot visit cap");
                    h.assertTrue(view.dependents().size()<=16 && view.breadcrumbCount()<=24,
                            "Family memory remains bounded during panic");
                    // A tick with a search must come at least ten active ticks after the duck's
                    // previous search. Requests at activeTicks 40 and 49 fail with a gap of 9;
                    // requests at 40 and 50 pass. Each passing request moves the baseline and
                    // raises the per-duck count.
                    if(view.pathSearchesThisTick()!=0){
                        h.assertTrue(view.activeTicks()-lastRequest.get(duck)>=10,
                                "Adoption/follow/panic share ten-active-tick budget: current="+
                                view.activeTicks()+" previous="+lastRequest.get(duck)+" duck="+duck.getUUID());
                        lastRequest.put(duck,view.activeTicks());
                        requests.merge(duck,1,Integer::sum);
                    }
                    observations++;
                }catch(GameTestException e){failure=e;}
            };
            // Registered on the global NeoForge bus, so the listener sees every entity tick in
            // every level. The GameTestListener below removes it when this test passes, fails or
            // is queued for a rerun; testStructureLoaded needs no action.
            NeoForge.EVENT_BUS.addListener(observer);
            h.testInfo.addListener(new GameTestListener(){
                private void cleanup(){NeoForge.EVENT_BUS.unregister(observer);}
                @Override public void testStructureLoaded(GameTestInfo info){}
                @Override public void testPassed(GameTestInfo info,GameTestRunner runner){cleanup();}
                @Override public void testFailed(GameTestInfo info,GameTestRunner runner){cleanup();}
                @Override public void testAddedForRerun(GameTestInfo old,GameTestInfo next,GameTestRunner runner){cleanup();}
            });
        }
        /**
         * Rethrows the stored listener failure. Scenarios call this from their own scheduled
         * callbacks so the test fails at that point.
         */
        void check(){if(failure!=null)throw failure;}
        /**
         * Also fails when the listener never recorded a tick, so a scenario cannot pass with an
         * auditor that matched no entity. It then logs the request count of each duck.
         */
        void finish(){
            check();
            h.assertTrue(observations>0,"Auditor observed actual entity ticks");
            LOGGER.info("DUCK_PANIC_BUDGET observations={} requests={}",observations,requests.values());
        }
        /**
         * Only ducks handed to the constructor have entries; the stored Integer is unboxed on
         * return.
         */
        int requests(FriendlyAnimal duck){return requests.get(duck);}
    }

    /**
     * Value copy of the coordinator's PanicView, so two snapshots compare field by field in
     * assertValueEqual. ticks is the remaining episode lifetime, dispatches and recipients
     * describe relaying, and candidates and attemptTicks describe the current escape attempt.
     */
    private record PanicSnapshot(UUID origin,long sequence,int ticks,boolean received,
                                 int dispatches,int recipients,boolean ownsEscape,
                                 int candidates,int attemptTicks){}
    private static PanicSnapshot panic(FriendlyAnimal duck){
        DuckFamilyCoordinator.PanicView v=duck.duckFamily().panicView();
        return new PanicSnapshot(v.origin(),v.sequence(),v.episodeTicksRemaining(),
                v.received(),v.dispatchCount(),v.recipientCount(),v.escapeOwned(),
                v.candidateAttempts(),v.attemptTicksRemaining());
    }
    /**
     * No episode means zero remaining lifetime, no owned escape and no running PanicGoal; the
     * check fails unless all three hold.
     */
    private static void noEpisode(GameTestHelper h,FriendlyAnimal duck,String reason){
        h.assertTrue(panic(duck).ticks()==0 && !panic(duck).ownsEscape() && !running(duck),reason);
    }
    /**
     * Applies 0.25 magic damage and asserts the whole chain: the source carries the PANIC_CAUSES
     * tag, hurtServer accepts it, and health actually drops. Most scenarios use this as their
     * panic trigger.
     */
    private static void magic(GameTestHelper h,FriendlyAnimal duck){
        float health=duck.getHealth();
        DamageSource source=duck.damageSources().magic();
        h.assertTrue(source.is(DamageTypeTags.PANIC_CAUSES),
                "Actual magic source is a panic cause");
        h.assertTrue(duck.hurtServer(h.getLevel(),source,0.25F),
                "Actual damage is accepted by hurtServer");
        h.assertTrue(duck.getHealth()<health,"Accepted damage genuinely reduces health");
    }

    /**
     * Four adults spaced along x receive different hits at tick 20: a generic non-panic source, a
     * magic hit cancelled by an incoming-damage listener, a magic hit on an invulnerable duck, and
     * an accepted magic hit. Only the last may create an episode by tick 25. By tick 135 that
     * episode must have run out, even though lastDamageSource still holds the hit.
     */
    private static void damageAcceptance(GameTestHelper h){
        pen(h);
        FriendlyAnimal accepted=adult(h,5.5,8.5),generic=adult(h,10.5,8.5),
                cancelled=adult(h,15.5,8.5),invulnerable=adult(h,19.5,8.5);
        TickAudit audit=new TickAudit(h,List.of(accepted,generic,cancelled,invulnerable));
        h.runAtTickTime(20,() -> {
            DamageSource source=generic.damageSources().generic();
            h.assertFalse(source.is(DamageTypeTags.PANIC_CAUSES),
                    "Generic is the real non-panic tag control");
            float health=generic.getHealth();
            h.assertTrue(generic.hurtServer(h.getLevel(),source,0.25F)
                            && generic.getHealth()<health,
                    "Non-panic control still receives real accepted damage");
            // Single-element array so the lambda can count events; health is read before the
            // attempt for the unchanged-health check.
            int[] events={0}; float cancelledHealth=cancelled.getHealth();
            Consumer<LivingIncomingDamageEvent> cancel=event -> {
                // Cancels only damage aimed at the cancelled duck and leaves every other entity's
                // damage events untouched.
                if(event.getEntity()==cancelled){events[0]++;event.setCanceled(true);}
            };
            // The listener exists only around this single hurtServer call and is removed in
            // finally even when the assertion throws, so it cannot cancel damage elsewhere or on
            // later ticks.
            NeoForge.EVENT_BUS.addListener(cancel);
            try{
                h.assertFalse(cancelled.hurtServer(h.getLevel(),
                                cancelled.damageSources().magic(),0.25F),
                        "Actual NeoForge cancellation rejects the hit");
            }finally{NeoForge.EVENT_BUS.unregister(cancel);}
            h.assertValueEqual(1,events[0],
                    "Real incoming-damage cancellation hook fired exactly once");
            h.assertTrue(cancelled.getHealth()==cancelledHealth,
                    "Cancelled hit cannot lower health");
            // Invulnerability is switched on for this one hit only and switched back off in
            // finally, so the duck behaves as an ordinary entity for the rest of the test.
            invulnerable.setPermanentlyInvulnerable(true);
            float invulnerableHealth=invulnerable.getHealth();
            try{
                h.assertFalse(invulnerable.hurtServer(h.getLevel(),
                                invulnerable.damageSources().magic(),0.25F),
                        "Actual invulnerability rejects the hit");
            }finally{invulnerable.setPermanentlyInvulnerable(false);}
            h.assertTrue(invulnerable.getHealth()==invulnerableHealth,
                    "Invulnerability leaves health unchanged");
            magic(h,accepted);
        });
        // Five ticks after the hits, the accepted duck must be the origin of its own live episode,
        // while the three rejected or non-panic controls must show none.
        h.runAtTickTime(25,() -> {
            h.assertValueEqual(accepted.getUUID(),panic(accepted).origin(),
                    "Accepted damage creates the actual duck's episode");
            h.assertTrue(panic(accepted).ticks()>0,
                    "Accepted panic-causing hit produces live intent");
            noEpisode(h,generic,"Accepted damage outside panic tag creates no escape episode");
            noEpisode(h,cancelled,"Cancelled damage creates no escape episode");
            noEpisode(h,invulnerable,"Invulnerable damage creates no escape episode");
        });
        // Tick 135 is 115 ticks after the hit. A zero lifetime here shows the episode counted down
        // and was not renewed from the stored damage source. audit.finish also confirms that the
        // budget checks saw real ticks.
        h.runAtTickTime(135,() -> {
            audit.finish();
            h.assertValueEqual(0,panic(accepted).ticks(),
                    "Lingering lastDamageSource does not refresh the hundred-tick episode");
            noEpisode(h,generic,"Generic source cannot later mint stale panic");
            noEpisode(h,cancelled,"Cancelled source cannot later mint stale panic");
            noEpisode(h,invulnerable,"Rejected source cannot later mint stale panic");
            h.succeed();
        });
    }

    /**
     * Links a caregiver to two bred babies and a separate unrelated adult to its own baby, then
     * hits either the caregiver or the first baby. It follows how the single episode spreads
     * through the linked family and expires without being re-minted or refreshed, while the
     * unrelated pair stays calm.
     */
    private static void familyRelay(GameTestHelper h,boolean babyOrigin){
        pen(h);
        FriendlyAnimal parent=adult(h,12.5,12.5),first=child(h,parent,10.5,12.5),
                second=child(h,parent,12.5,10.5),unrelated=adult(h,6.5,6.5),
                unrelatedBaby=child(h,unrelated,7.5,6.5);
        FriendlyAnimal source=babyOrigin?first:parent;
        TickAudit audit=new TickAudit(h,List.of(parent,first,second,unrelated,unrelatedBaby));
        // initial holds the snapshot taken at tick 25. previous stores the last remaining lifetime
        // per family member in parent, first, second order. It starts at 101 so the first per-tick
        // check at tick 26 accepts any starting value up to 101.
        PanicSnapshot[] initial={null}; int[] previous={101,101,101};
        h.runAtTickTime(20,() -> {
            linked(h,parent,first); linked(h,parent,second); linked(h,unrelated,unrelatedBaby);
            // Links are asserted before the hit so the relay checks start from a confirmed family.
            magic(h,source);
        });
        h.runAtTickTime(25,() -> {
            initial[0]=panic(source);
            h.assertValueEqual(source.getUUID(),initial[0].origin(),
                    "Episode retains the actually damaged origin");
            h.assertTrue(initial[0].sequence()>0,
                    "Real damage assigns a nonzero episode sequence");
            for(FriendlyAnimal duck:List.of(parent,first,second)){
                PanicSnapshot p=panic(duck);
                h.assertValueEqual(initial[0].origin(),p.origin(),
                        "Caregiver and young share the exact original token UUID");
                h.assertValueEqual(initial[0].sequence(),p.sequence(),
                        "Relay does not mint a new sequence");
                h.assertTrue(p.ticks()>0,"Loaded linked family receives one live episode");
                // received must be false only for the duck that was hit. With babyOrigin true, the
                // first baby reports false and the caregiver and second baby report true.
                h.assertValueEqual(duck!=source,p.received(),
                        "Only the genuinely hit member is a local-origin episode");
            }
            // Whichever member was hit, the caregiver broadcasts exactly once, to one or two of
            // its babies, and neither baby broadcasts.
            h.assertValueEqual(1,panic(parent).dispatches(),
                    "Caregiver dispatches the episode once");
            h.assertTrue(panic(parent).recipients()>=1 && panic(parent).recipients()<=2,
                    "Caregiver dispatch is bounded to its two real linked babies");
            h.assertValueEqual(0,panic(first).dispatches(),
                    "Duckling does not broadcast merely because it panics");
            h.assertValueEqual(0,panic(second).dispatches(),
                    "Sibling never becomes a family relay");
            noEpisode(h,unrelated,"Nearby unrelated adult does not receive linked-family danger");
            noEpisode(h,unrelatedBaby,"Nearby unrelated baby does not receive linked-family danger");
        });
        // Schedules one callback per tick from 26 to 90. Each checks that origin and sequence stay
        // those of tick 25 and that remaining lifetime never rises: 94 then 93 passes, 94 then 95
        // fails.
        for(int t=26;t<=90;t++) h.runAtTickTime(t,() -> {
            audit.check();
            int index=0;
            for(FriendlyAnimal duck:List.of(parent,first,second)){
                PanicSnapshot p=panic(duck);
                h.assertValueEqual(initial[0].origin(),p.origin(),
                        "No family echo replaces the original origin");
                h.assertValueEqual(initial[0].sequence(),p.sequence(),
                        "No family echo increments the episode sequence");
                h.assertTrue(p.ticks()<=previous[index],
                        "Relay and running goals never refresh shared episode lifetime");
                // index advances with the parent, first, second loop, so each duck is compared
                // against its own previous value.
                previous[index++]=p.ticks();
                if(p.ticks()>0){
                    h.assertFalse(family(duck).following()||family(duck).waiting(),
                            "Live episode suppresses calm follow/wait even after an escape path finishes");
                    // The calm goal is found by class shape: an enclosing class of DuckFamilyGoals
                    // and the simple name Stroll. No such goal may be running while the episode
                    // lives.
                    h.assertFalse(duck.goalSelector.getAvailableGoals().stream().anyMatch(
                                    g -> g.isRunning()
                                            && g.getGoal().getClass().getEnclosingClass()==DuckFamilyGoals.class
                                            && g.getGoal().getClass().getSimpleName().equals("Stroll")),
                            "The actual registered calm Stroll goal cannot run during a live episode");
                }
            }
        });
        // By tick 135 every family member's lifetime must be zero, and the links checked at tick
        // 20 must still hold for both families.
        h.runAtTickTime(135,() -> {
            audit.finish();
            linked(h,parent,first); linked(h,parent,second); linked(h,unrelated,unrelatedBaby);
            for(FriendlyAnimal duck:List.of(parent,first,second))
                h.assertValueEqual(0,panic(duck).ticks(),
                        "Shared episode expires once without recipient echoes");
            LOGGER.info("DUCK_PANIC_RELAY babyOrigin={} origin={} sequence={} caregiverDispatch={}",
                    babyOrigin,initial[0].origin(),initial[0].sequence(),panic(parent).dispatches());
            h.succeed();
        });
    }

    /**
     * Two adults test NoAI handling. pending is hit and set to NoAI in the same callback, before
     * any tick can act on the hit. active is hit normally, shown to panic, then set to NoAI after
     * a separate navigation path is installed. After AI is restored, neither may regain an episode
     * from its old damage source.
     */
    private static void noAi(GameTestHelper h){
        pen(h);
        FriendlyAnimal pending=adult(h,8.5,12.5),active=adult(h,16.5,12.5);
        Path[] replacement={null};
        h.runAtTickTime(20,() -> {
            // Order matters: pending gets NoAI right after its hit, within the same callback, so
            // its next tick sees the hit and NoAI together.
            magic(h,pending); pending.setNoAi(true); magic(h,active);
        });
        h.runAtTickTime(25,() -> {
            noEpisode(h,pending,"Pending danger is discarded when the next normal tick observes NoAI");
            h.assertTrue(panic(active).ticks()>0 && running(active),
                    "Active control has a real running panic wrapper before suspension");
            active.setNoAi(true);
            // The replacement path heads to relative (19, 4, 19) at speed 0.8 through ordinary
            // navigation. It represents a movement owner other than panic, installed after NoAI is
            // set but before the next tick clears panic state.
            BlockPos target=h.absolutePos(new BlockPos(19,4,19));
            h.assertTrue(active.getNavigation().moveTo(
                            target.getX()+.5,target.getY(),target.getZ()+.5,.8),
                    "An independent ordinary owner installs a real replacement path before reset");
            replacement[0]=active.getNavigation().getPath();
            h.assertTrue(replacement[0]!=null && !replacement[0].isDone(),
                    "Replacement has genuine remaining path nodes");
        });
        h.runAtTickTime(35,() -> {
            noEpisode(h,pending,"NoAI does not retain pending danger");
            noEpisode(h,active,"NoAI clears an already active episode, owned route and actual running wrapper");
            // Identity comparison: clearing the panic state on the following ticks must leave this
            // exact Path object in place and unfinished.
            h.assertTrue(active.getNavigation().getPath()==replacement[0] && !replacement[0].isDone(),
                    "Resetting stale panic state never cancels the exact independent replacement path");
            // Both ducks still hold their last damage source, so the tick-65 checks show that this
            // history alone cannot start an episode once AI resumes.
            h.assertTrue(pending.getLastDamageSource()!=null && active.getLastDamageSource()!=null,
                    "Resume control still has actual old damage-source history");
            pending.setNoAi(false); active.setNoAi(false);
        });
        h.runAtTickTime(65,() -> {
            noEpisode(h,pending,"Stale damage source cannot recreate pending danger after NoAI");
            noEpisode(h,active,"Stale damage source cannot recreate an active episode after NoAI");
            h.succeed();
        });
    }

    /**
     * Checks that saving leaves a live episode untouched and that unloading clears it. It also
     * checks that restored copies, and a duck saved with an unprocessed hit, come back with no
     * episode but with the family link intact.
     */
    private static void autosaveRestore(GameTestHelper h){
        pen(h);
        FriendlyAnimal parent=adult(h,12.5,12.5),baby=child(h,parent,10.5,12.5),
                queued=adult(h,6.5,6.5);
        CompoundTag[] saved=new CompoundTag[2]; FriendlyAnimal[] restored=new FriendlyAnimal[3];
        h.runAtTickTime(20,() -> {
            linked(h,parent,baby); magic(h,parent);
        });
        h.runAtTickTime(25,() -> {
            h.assertTrue(panic(parent).ticks()>0 && panic(baby).ticks()>0,
                    "Autosave controls have actual active family danger");
            PanicSnapshot beforeParent=panic(parent),beforeBaby=panic(baby);
            // Snapshots taken before saving are compared by record equality afterwards, so any
            // change that save makes to panic state fails the test.
            saved[0]=save(h,parent); saved[1]=save(h,baby);
            h.assertValueEqual(beforeParent,panic(parent),
                    "Ordinary autosave does not cancel or mutate the active adult escape");
            h.assertValueEqual(beforeBaby,panic(baby),
                    "Ordinary autosave does not cancel or mutate the recipient escape");
            // DuckFamily is the compound key under which each duck's family record is saved.
            // getCompoundOrEmpty yields an empty tag when the key is absent, which the assertion
            // rejects.
            h.assertFalse(saved[0].getCompoundOrEmpty("DuckFamily").isEmpty(),
                    "Adult save contains its actual persisted family record");
            h.assertFalse(saved[1].getCompoundOrEmpty("DuckFamily").isEmpty(),
                    "Baby save contains its actual persisted caregiver link");
        });
        h.runAtTickTime(35,() -> {
            h.assertTrue(panic(parent).ticks()>0 && panic(baby).ticks()>0,
                    "Normal ticks continue the live episode after autosave");
            // Removal with UNLOADED_TO_CHUNK runs the entity's unload lifecycle. The no-episode
            // checks right after it show that this path clears live danger and escape ownership.
            parent.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            baby.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            noEpisode(h,parent,"Removal lifecycle clears adult danger and owned escape");
            noEpisode(h,baby,"Removal lifecycle clears received danger and owned escape");
            // The restored copies come from the tags saved at tick 25, while the episode was live.
            // They must be new objects and must show no episode while still outside the level.
            restored[0]=restore(h,saved[0]); restored[1]=restore(h,saved[1]);
            h.assertTrue(restored[0]!=parent && restored[1]!=baby,
                    "Object restore uses new real entity instances");
            noEpisode(h,restored[0],"NBT restore does not recreate adult danger before admission");
            noEpisode(h,restored[1],"NBT restore does not recreate received danger before admission");
            // The baby is admitted before its caregiver, so the link check at tick 70 covers a
            // caregiver that joins after its dependent.
            h.getLevel().addFreshEntity(restored[1]);
            h.getLevel().addFreshEntity(restored[0]);
            // queued is hit and saved in the same callback, before any tick handles the hit, so
            // its tag holds a hit that was never processed. Its restored copy must not act on it.
            magic(h,queued);
            CompoundTag pendingData=save(h,queued);
            queued.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            restored[2]=restore(h,pendingData);h.getLevel().addFreshEntity(restored[2]);
        });
        // Thirty-five ticks after admission, the restored pair must keep the original UUIDs and
        // the mutual link, and none of the three restored ducks may have an episode.
        h.runAtTickTime(70,() -> {
            h.assertValueEqual(parent.getUUID(),restored[0].getUUID(),"Restore retains exact adult UUID");
            h.assertValueEqual(baby.getUUID(),restored[1].getUUID(),"Restore retains exact baby UUID");
            linked(h,restored[0],restored[1]);
            for(FriendlyAnimal duck:restored)
                noEpisode(h,duck,"Restored current ticks cannot revive active, received or pending old danger");
            h.succeed();
        });
    }

    /**
     * A naturally spawned baby with no caregiver is hit at tick 20. Each tick up to 180 checks the
     * escape limits and records whether an owned escape ran and how far it carried the duck. Tick
     * 190 checks the totals and confirms the escape caused no damage or air loss beyond the hit.
     */
    private static void orphanEscape(GameTestHelper h){
        pen(h);
        FriendlyAnimal orphan=AnimalSpecies.DUCK.entityType().create(
                h.getLevel(),EntitySpawnReason.NATURAL);
        orphan.setBaby(true);orphan.setPos(h.absoluteVec(new Vec3(12.5,4,12.5)));
        // Fixed random seed, set before admission, so the escape route choices repeat from run to
        // run.
        orphan.getRandom().setSeed(24681357L);
        h.getLevel().addFreshEntity(orphan);
        TickAudit audit=new TickAudit(h,List.of(orphan));
        // Arrays let the per-tick lambdas record state. start is reset at tick 20, so displacement
        // is measured from the duck's position at the moment of the hit.
        Vec3[] start={orphan.position()}; boolean[] running={false},owned={false};
        double[] ownedDisplacement={0};
        h.runAtTickTime(20,() -> {
            h.assertTrue(family(orphan).caregiverUuid()==null,
                    "Natural orphan has no invented caregiver");
            start[0]=orphan.position();
            magic(h,orphan);
        });
        for(int tick=21;tick<=180;tick++){
            h.runAtTickTime(tick,() -> {
                audit.check();PanicSnapshot p=panic(orphan);
                // Per-tick limits: at most 8 candidate attempts, at most 200 remaining attempt
                // ticks and at most 100 remaining episode ticks.
                h.assertTrue(p.candidates()<=8 && p.attemptTicks()<=200 && p.ticks()<=100,
                        "Real local escape stays inside candidate and lifetime limits");
                if(running(orphan))running[0]=true;
                if(p.ownsEscape() && running(orphan)){
                    owned[0]=true;
                    // Keeps the largest horizontal distance from the hit position seen while the
                    // escape is owned and running, so wandering back later does not lower it.
                    ownedDisplacement[0]=Math.max(ownedDisplacement[0],
                            orphan.position().subtract(start[0]).horizontalDistance());
                    // The 1.7 modifier is compared only while the move control has a target and
                    // the path is unfinished; between those states the modifier is not checked.
                    if(orphan.getMoveControl().hasWanted() && !orphan.getNavigation().isDone())
                        h.assertTrue(orphan.getMoveControl().getSpeedModifier()==1.7,
                                "Dry owned panic retains inherited1.7 command speed");
                }
                h.assertTrue(orphan.isAlive() && !orphan.isNoAi() && !orphan.isNoGravity(),
                        "Escape uses real AI, collision and gravity");
            });
        }
        h.runAtTickTime(190,() -> {
            audit.finish();
            h.assertTrue(running[0] && owned[0],
                    "An actual PanicGoal acquires a real guarded escape path");
            h.assertTrue(ownedDisplacement[0]>.75,
                    "Unaccompanied duckling really travels on its owned panic route: displacement="+
                            ownedDisplacement[0]);
            // 5.75 is the health left after the single 0.25 hit on a duck at 6.0, and 300 is a
            // full air supply. Any other value means the escape itself cost health or air.
            h.assertTrue(orphan.getHealth()==5.75F&&orphan.getAirSupply()==300,
                    "Safe dry escape adds no harm or air loss");
            h.assertTrue(family(orphan).caregiverUuid()==null,
                    "Orphan escape does not invent family identity");
            LOGGER.info("DUCK_PANIC_ORPHAN displacement={} requests={} health={} air={}",
                    ownedDisplacement[0],audit.requests(orphan),
                    orphan.getHealth(),orphan.getAirSupply());
            h.succeed();
        });
    }

    /**
     * A baby spawned 14 blocks from its caregiver starts following and spends path budget, then
     * three hits in one tick at tick 25 start its panic. The test checks that follow and panic
     * requests share one ten-tick budget. It also checks that later hits at ticks 55 and 85 each
     * replace the episode with a newer sequence.
     */
    private static void sharedBudget(GameTestHelper h){
        pen(h);
        FriendlyAnimal parent=adult(h,19.5,12.5),baby=child(h,parent,5.5,12.5);
        TickAudit audit=new TickAudit(h,List.of(parent,baby));
        boolean[] followed={false},escaped={false}; long[] last={0L};
        // One callback per tick from 1 to 210 rethrows audit failures and latches whether the baby
        // ever followed and whether it ever ran an owned escape.
        for(int t=1;t<=210;t++){
            h.runAtTickTime(t,() -> {
                audit.check();followed[0]|=family(baby).following();
                escaped[0]|=panic(baby).ownsEscape()&&running(baby);
            });
        }
        h.runAtTickTime(25,() -> {
            linked(h,parent,baby);
            h.assertTrue(followed[0] && audit.requests(baby)>0,
                    "The same baby already spent real follow-path budget");
            // Amounts grow 0.25, 0.5, 0.75 because vanilla hurt cooldown lets a repeat hit inside
            // the immunity window land only when it is larger than the previous one. Each hit must
            // still lower health.
            for(float amount:new float[]{.25F,.5F,.75F}){
                float before=baby.getHealth();
                h.assertTrue(baby.hurtServer(h.getLevel(),
                                baby.damageSources().magic(),amount),
                        "Increasing real same-tick damage is accepted through vanilla immunity rules");
                h.assertTrue(baby.getHealth()<before,
                        "Every accepted same-tick event genuinely damages the baby");
            }
        });
        h.runAtTickTime(30,() -> {
            // Baseline sequence after the multi-hit; each later hit must raise the sequence above
            // this value.
            last[0]=panic(baby).sequence();
            h.assertTrue(last[0]>0,"Actual multi-hit damage yields a current token");
        });
        // Hits land at ticks 55 and 85, each checked five ticks later. The sequence must rise, and
        // the new value becomes the baseline for the next check.
        for(int tick:new int[]{55,85}){
            h.runAtTickTime(tick,() -> magic(h,baby));
            h.runAtTickTime(tick+5,() -> {
                h.assertTrue(panic(baby).sequence()>last[0],
                        "A later genuine hit may replace the old episode");
                last[0]=panic(baby).sequence();
            });
        }
        // Tick 220 is 135 ticks after the last hit, so the episode must have run out. At least two
        // audited requests show that follow and panic both drew from the budget.
        h.runAtTickTime(220,() -> {
            audit.finish();
            linked(h,parent,baby);
            h.assertTrue(escaped[0] && audit.requests(baby)>=2,
                    "Real follow then panic exercise the same shared route budget");
            h.assertValueEqual(0,panic(baby).ticks(),
                    "Repeated genuine hits still expire without stale-source refresh");
            h.succeed();
        });
    }

    /**
     * Orders two real hits across consecutive game ticks. The baby is hit in its post-tick
     * handler, so the hit waits for its next tick. The caregiver is then hit in its pre-tick
     * handler on the next game tick, before the baby ticks again. The family must settle on the
     * caregiver's newer episode, and the baby's older hit must not replace it.
     */
    private static void lateOlderRelay(GameTestHelper h){
        pen(h);
        FriendlyAnimal parent=adult(h,12.5,12.5),baby=child(h,parent,10.5,12.5),
                sibling=child(h,parent,12.5,10.5);
        TickAudit audit=new TickAudit(h,List.of(parent,baby,sibling));
        // armed holds back the baby hit until links are confirmed. hitTicks holds the game time of
        // the baby hit and then of the caregiver hit, with -1 meaning not yet. babyTickAtHit
        // records the baby's tickCount at its hit.
        boolean[] armed={false}; long[] hitTicks={-1L,-1L}; int[] babyTickAtHit={-1};
        PanicSnapshot[] newer={null}; GameTestException[] eventFailure={null}; int[] stableChecks={0};
        Consumer<EntityTickEvent.Pre> pre=event -> {
            // Acts only on the caregiver's pre-tick, after the baby hit and before any caregiver
            // hit, so the caregiver is hit at most once.
            if(event.getEntity()!=parent || hitTicks[0]<0 || hitTicks[1]>=0
                    || eventFailure[0]!=null) return;
            try{
                long now=h.getLevel().getGameTime();
                // The caregiver hit must land exactly one game tick after the baby hit. The baby's
                // tickCount must be unchanged, which shows its pending hit has not been processed
                // yet.
                h.assertValueEqual(hitTicks[0]+1,now,
                        "Caregiver is actually hit on the immediately newer server game tick");
                h.assertValueEqual(babyTickAtHit[0],baby.tickCount,
                        "Caregiver Pre really precedes the baby's next normal tick");
                magic(h,parent);hitTicks[1]=now;
            }catch(GameTestException failure){eventFailure[0]=failure;}
        };
        Consumer<EntityTickEvent.Post> post=event -> {
            if(eventFailure[0]!=null || h.testInfo.isDone()) return;
            try{
                // Hits the baby once, right after its own tick ends, and confirms that no episode
                // has started yet.
                if(event.getEntity()==baby && armed[0] && hitTicks[0]<0){
                    magic(h,baby);hitTicks[0]=h.getLevel().getGameTime();
                    babyTickAtHit[0]=baby.tickCount;
                    h.assertValueEqual(0,panic(baby).ticks(),
                            "Post-tick real baby hit remains pending until a normal coordination tick");
                }
                // After the caregiver's own tick, captures its episode once as the reference newer
                // event.
                if(event.getEntity()==parent && hitTicks[1]>=0 && newer[0]==null){
                    newer[0]=panic(parent);
                    h.assertValueEqual(parent.getUUID(),newer[0].origin(),
                            "Newer accepted caregiver hit really commits before any older relay");
                    h.assertTrue(newer[0].ticks()>0 && newer[0].sequence()>0,
                            "Newer hit has a live real token");
                }
            }catch(GameTestException failure){eventFailure[0]=failure;}
        };
        // Both handlers sit on the global bus and are removed together when the test ends or is
        // rerun. Their failures are kept in eventFailure and rethrown from the scheduled
        // callbacks.
        NeoForge.EVENT_BUS.addListener(pre);NeoForge.EVENT_BUS.addListener(post);
        h.testInfo.addListener(new GameTestListener(){
            private void cleanup(){NeoForge.EVENT_BUS.unregister(pre);NeoForge.EVENT_BUS.unregister(post);}
            @Override public void testStructureLoaded(GameTestInfo info){}
            @Override public void testPassed(GameTestInfo info,GameTestRunner runner){cleanup();}
            @Override public void testFailed(GameTestInfo info,GameTestRunner runner){cleanup();}
            @Override public void testAddedForRerun(GameTestInfo old,GameTestInfo next,GameTestRunner runner){cleanup();}
        });
        h.runAtTickTime(20,() -> {
            linked(h,parent,baby);linked(h,parent,sibling);armed[0]=true;
        });
        // From the third game tick after the caregiver hit, each callback requires all three
        // members to hold the newer origin and sequence, and the caregiver to have broadcast
        // exactly once. Each passing tick adds to stableChecks.
        for(int tick=21;tick<=65;tick++) h.runAtTickTime(tick,() -> {
            if(eventFailure[0]!=null)throw eventFailure[0];audit.check();
            if(newer[0]==null || h.getLevel().getGameTime()<hitTicks[1]+3) return;
            for(FriendlyAnimal duck:List.of(parent,baby,sibling)){
                h.assertValueEqual(newer[0].origin(),panic(duck).origin(),
                        "A strictly older queued/relayed hit cannot replace the newer caregiver event");
                h.assertValueEqual(newer[0].sequence(),panic(duck).sequence(),
                        "Family retains the exact newer event sequence");
            }
            h.assertValueEqual(1,panic(parent).dispatches(),
                    "The newer episode still has one caregiver broadcast");
            stableChecks[0]++;
        });
        h.runAtTickTime(70,() -> {
            if(eventFailure[0]!=null)throw eventFailure[0];audit.finish();
            // At least twenty passing comparisons are required before the family links are
            // rechecked and the two game times are logged.
            h.assertTrue(stableChecks[0]>=20,
                    "Actual newer event survived at least twenty subsequent observations");
            linked(h,parent,baby);linked(h,parent,sibling);
            LOGGER.info("DUCK_PANIC_EVENT_ORDER olderGameTick={} newerGameTick={} origin={} sequence={} stableChecks={}",
                    hitTicks[0],hitTicks[1],newer[0].origin(),newer[0].sequence(),stableChecks[0]);
            h.succeed();
        });
    }

    /**
     * Reads the private escapeAttempt field of DuckSurfaceNavigation by reflection so tests can
     * compare the exact attempt object. A missing or inaccessible field fails with AssertionError.
     */
    private static DuckFamilyPathing.EscapeAttempt actualEscapeAttempt(DuckSurfaceNavigation navigation){
        try{
            var field=DuckSurfaceNavigation.class.getDeclaredField("escapeAttempt");
            field.setAccessible(true);return(DuckFamilyPathing.EscapeAttempt)field.get(navigation);
        }catch(ReflectiveOperationException error){throw new AssertionError(error);}
    }

    /**
     * Reads a field named event declared directly on the owner's runtime class, here the PanicGoal
     * instance. getDeclaredField does not search superclasses, so the field must be declared on
     * that exact class.
     */
    private static DuckFamilyCoordinator.DangerEvent actualPanicEvent(Object owner){
        try{
            var field=owner.getClass().getDeclaredField("event");field.setAccessible(true);
            return(DuckFamilyCoordinator.DangerEvent)field.get(owner);
        }catch(ReflectiveOperationException error){throw new IllegalStateException(error);}
    }

    /**
     * Floods the pen interior, places a baby in the water and hits it, then on a suitable tick
     * drives its navigation by hand. Moving the duck 1.05 below the surface must suspend the owned
     * escape path, and moving it back must resume the same path and attempt. An ordinary
     * replacement path must then end escape ownership, and the old attempt must not be able to
     * cancel it.
     */
    private static void suspendedRouteIdentityGuard(GameTestHelper h){
        pen(h);
        // Replaces the inner 23 by 23 floor at y 1 to 3 with water, leaving the sandstone edge and
        // the base layer.
        for(int x=1;x<=23;x++)for(int z=1;z<=23;z++)for(int y=1;y<=3;y++)
            h.setBlock(new BlockPos(x,y,z),Blocks.WATER);
        FriendlyAnimal duck=AnimalSpecies.DUCK.entityType().create(
                h.getLevel(),EntitySpawnReason.NATURAL);
        h.assertTrue(duck!=null,"Guard subject is a real duck");
        // setAge(-24000) makes a baby, and seeding before admission makes its movement repeatable.
        duck.setAge(-24000);duck.getRandom().setSeed(0L);
        duck.setPos(h.absoluteVec(new Vec3(8.5,4,15.5)));
        h.assertTrue(h.getLevel().addFreshEntity(duck),"Guard subject is actually admitted");
        // The MOVE-holding goal keeps the duck idle until panic takes over. owner is the duck's
        // PanicGoal instance, the object that navigation ownership is checked against.
        holdCalmMoveUntilDanger(duck);DuckSurfaceNavigation nav=(DuckSurfaceNavigation)duck.getNavigation();
        Object owner=duck.goalSelector.getAvailableGoals().stream().map(g -> g.getGoal())
                .filter(PanicGoal.class::isInstance).findFirst().orElseThrow();
        boolean[] exercised={false};
        h.runAtTickTime(30,() -> {
            h.assertTrue(duck.isInWater(),"Guard subject settled naturally in source water");
            // The source position lies 8 blocks along -x from the duck, which gives the hit a
            // fixed heading.
            DamageSource hit=new DamageSource(duck.damageSources().magic().typeHolder(),
                    duck.position().add(-8,0,0));
            h.assertTrue(duck.hurtServer(h.getLevel(),hit,0.25F),
                    "Guard subject receives actual accepted panic damage");
        });
        for(int t=31;t<=120;t++) h.runAtTickTime(t,() -> {
            // The probe runs once, on the first tick where panic is running and owns an unfinished
            // path that has already moved past its first node.
            if(exercised[0] || !running(duck) || !nav.ownsFamilyPath(owner) || nav.isDone()) return;
            Path path=nav.getPath();int index=path.getNextNodeIndex();
            if(index==0) return;
            BlockPos next=path.getNextNodePos();FluidState fluid=h.getLevel().getFluidState(next);
            // The next node must be a water source cell, and the duck's eyes must be at or above
            // that cell's surface and out of water, so the probe starts from a breathing position.
            if(!fluid.is(FluidTags.WATER) || !fluid.isSource()) return;
            double surface=next.getY()+fluid.getHeight(h.getLevel(),next);
            if(duck.getEyeY()<surface || duck.isEyeInFluid(FluidTags.WATER)) return;
            DuckFamilyPathing.EscapeAttempt attempt=actualEscapeAttempt(nav);
            h.assertTrue(attempt!=null && nav.escapeAttemptActive(owner,attempt)
                            && new DuckFamilyPathing(duck).nextEscapeStepIsSafe(path,attempt),
                    "Probe starts from a genuinely generated safe owned path and real attempt");
            Vec3 original=duck.position(),velocity=duck.getDeltaMovement();
            // The hypothetical position keeps x and z and puts the duck 1.05 below the next node's
            // water surface.
            Vec3 hypothetical=new Vec3(original.x,surface-1.05,original.z);
            PanicSnapshot before=panic(duck); DuckFamilyState.View familyBefore=family(duck);
            int entityTick=duck.tickCount;
            // The position change is undone in finally, so a failed assertion still leaves the
            // duck where it was.
            try{
                duck.setPos(hypothetical);nav.tick();
                h.assertTrue(nav.suspended() && nav.getPath()==null && nav.isDone()
                                && !nav.ownsFamilyPath(owner),
                        "Actual navigation detaches an otherwise safe deep source-water path");
                // Suspension must set the move speed to zero and leave the path's next node index
                // where it was.
                h.assertTrue(duck.getMoveControl().getSpeedModifier()==0
                                && path.getNextNodeIndex()==index,
                        "Held path issues zero command and never advances its node");
                h.assertTrue(actualEscapeAttempt(nav)==attempt
                                && nav.ownsSuspendedEscape(owner,attempt),
                        "Suspension retains exactly the same owner and immutable attempt");
            }finally{duck.setPos(original);}
            // Comparing position, velocity and tickCount shows that the probe ran only navigation
            // logic, with no entity or physics tick in between.
            h.assertTrue(duck.position().equals(original) && duck.getDeltaMovement().equals(velocity)
                            && duck.tickCount==entityTick,
                    "Hypothetical guard position is restored without a physics or entity tick");
            // A second navigation tick at the original breathing position must reattach the held
            // path.
            nav.tick();
            h.assertTrue(!nav.suspended() && nav.getPath()==path && nav.ownsFamilyPath(owner)
                            && path.getNextNodeIndex()==index
                            && actualEscapeAttempt(nav)==attempt,
                    "Strict breathing resumes the same path/index/owner/attempt without recapture");
            h.assertTrue(duck.getMoveControl().getSpeedModifier()==0,
                    "Reattachment itself grants no movement command");
            // Whole-snapshot equality shows that suspending and resuming left the episode,
            // candidate and deadline values untouched. The family check shows that no active tick
            // passed and no search was spent.
            h.assertValueEqual(before,panic(duck),
                    "Synchronous suspension/resume retains cached event/candidate/deadline state");
            h.assertTrue(family(duck).activeTicks()==familyBefore.activeTicks()
                            && family(duck).pathSearchesThisTick()
                            ==familyBefore.pathSearchesThisTick(),
                    "Guard resume does not advance family time or buy another search");
            // Suspends the path again so the replacement below competes with a held escape route.
            try{
                duck.setPos(hypothetical);nav.tick();
                h.assertTrue(nav.suspended(),
                        "Replacement control first holds the same real route again");
            }finally{duck.setPos(original);}
            // createPath targets the block two steps along +z with accuracy 0, and ordinary moveTo
            // starts it at speed 0.8.
            Path replacement=nav.createPath(duck.blockPosition().offset(0,0,2),0);
            h.assertTrue(replacement!=null&&nav.moveTo(replacement,.8)&&!nav.isDone(),
                    "Replacement is an actual independent ordinary navigation path");
            h.assertTrue(!nav.suspended()&&!nav.escapeAttemptActive(owner,attempt),
                    "Ordinary replacement invalidates detached escape ownership");
            // Ending the old attempt after the replacement must leave the new path in place.
            nav.endEscapeAttempt(owner,attempt);
            h.assertTrue(nav.getPath()==replacement&&!nav.isDone(),
                    "The stale held attempt cannot cancel the new ordinary owner");
            // 5.75 is the health after the single 0.25 hit; position, velocity and tickCount must
            // still match the values captured before the probe.
            h.assertTrue(duck.position().equals(original)&&duck.getDeltaMovement().equals(velocity)
                            &&duck.tickCount==entityTick&&duck.getHealth()==5.75F,
                    "Controlled ownership probe preserves exact geometry/velocity and adds no damage");
            LOGGER.info("DUCK_PANIC_SUSPENSION_GUARD exercised=true samePath=true sameAttempt=true staleReplacementProtected=true movementClaim=false recoveryClaim=false");
            exercised[0]=true;h.succeed();
        });
        // If no tick from 31 to 120 met the probe conditions, this fails the test; when the probe
        // did run, succeed was already called.
        h.runAtTickTime(150,() -> h.assertTrue(exercised[0],
                "Controlled suspension guard must obtain a real suitable owned route"));
    }

    // Keeps the MOVE flag occupied so only higher-priority goals can move the duck.
    private static void holdCalmMoveUntilDanger(FriendlyAnimal duck){
        // Priority-2 goal with no start, tick or stop behaviour. It keeps the duck standing while
        // the duck is alive with AI enabled, and it never ends on its own.
        duck.goalSelector.addGoal(2,new net.minecraft.world.entity.ai.goal.Goal(){
            { setFlags(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE)); }
            @Override public boolean canUse(){return duck.isAlive()&&!duck.isNoAi();}
            @Override public boolean canContinueToUse(){return canUse();}
        });
    }

    /**
     * Watches every post-tick of the wet duck and checks escape suspension. It remembers the last
     * owned path, attempt and event, and latches them when navigation suspends. While suspended it
     * checks that nothing advances or renews; on resumption it checks that the same objects come
     * back. Failures, including reflection errors, are stored and rethrown by check.
     */
    private static final class WetSuspensionAudit{
        private final GameTestHelper h; private Path observed,detached;
        private DuckFamilyPathing.EscapeAttempt observedAttempt,heldAttempt;
        private DuckFamilyCoordinator.DangerEvent observedEvent,heldEvent;
        private int heldIndex,heldCandidates,lastRemaining,pauses,resumed,passiveTicks;
        private UUID origin; private long sequence,pauseStart; private RuntimeException failure;
        WetSuspensionAudit(GameTestHelper h,FriendlyAnimal wet){
            this.h=h;
            Object owner=wet.goalSelector.getAvailableGoals().stream().map(g -> g.getGoal())
                    .filter(PanicGoal.class::isInstance).findFirst().orElseThrow();
            Consumer<EntityTickEvent.Post> observer=event -> {
                if(event.getEntity()!=wet||h.testInfo.isDone()||failure!=null)return;
                try{
                    DuckSurfaceNavigation nav=(DuckSurfaceNavigation)wet.getNavigation();
                    Path path=nav.getPath();PanicSnapshot state=panic(wet);
                    DuckFamilyState.View family=family(wet);
                    // While suspended, the path must be detached, the speed zero, the node index
                    // unchanged and no search or candidate spent. Fewer than 30 active ticks may
                    // pass since the pause began, and attempt ticks may never rise.
                    if(nav.suspended()){
                        h.assertTrue(path==null&&nav.isDone()&&!nav.ownsFamilyPath(owner),
                                "Suspended escape detaches motion ownership; no passive tick earns movement credit");
                        h.assertTrue(wet.getMoveControl().getSpeedModifier()==0,
                                "Suspension leaves only the exact zero-speed stop command");
                        // On the first suspended tick, requires an earlier observed owned path. It
                        // copies that path, its node index, the candidate count, the attempt, the
                        // event, the origin and the sequence as the held baseline.
                        if(detached==null){
                            h.assertTrue(observed!=null,"A natural suspension follows an actually observed owned path");
                            detached=observed;heldIndex=detached.getNextNodeIndex();
                            heldCandidates=state.candidates();lastRemaining=state.attemptTicks();
                            heldAttempt=observedAttempt;heldEvent=observedEvent;
                            h.assertTrue(heldAttempt!=null&&heldEvent!=null,
                                    "Natural suspension retains a previously observed real attempt and immutable event");
                            origin=heldEvent.origin();sequence=heldEvent.sequence();
                            pauseStart=family.activeTicks();pauses++;
                        }
                        h.assertTrue(detached.getNextNodeIndex()==heldIndex,
                                "No path node advances during passive suspension");
                        h.assertTrue(family.pathSearchesThisTick()==0&&state.candidates()==heldCandidates,
                                "Passive suspension spends no search or candidate");
                        h.assertTrue(family.activeTicks()-pauseStart<30
                                        &&state.attemptTicks()<=lastRemaining,
                                "Suspension never renews the recovery or original attempt deadline");
                        h.assertTrue(actualEscapeAttempt(nav)==heldAttempt
                                        &&actualPanicEvent(owner)==heldEvent
                                        &&nav.escapeAttemptActive(owner,heldAttempt)
                                        &&heldAttempt.matches(owner,heldEvent),
                                "Suspension retains the exact active attempt and immutable event after shared-alert expiry");
                        h.assertTrue(Objects.equals(origin,heldEvent.origin())
                                        &&sequence==heldEvent.sequence(),
                                "Suspension retains immutable event origin and sequence");
                        // lastRemaining moves down with each suspended tick, so the next tick's
                        // attempt ticks can only match it or fall.
                        lastRemaining=state.attemptTicks();passiveTicks++;
                        return;
                    }
                    // On the first tick after suspension ends, a re-owned panic path must be the
                    // held object at the held index, with the same attempt and event. Either way,
                    // the held baseline is then cleared.
                    if(detached!=null){
                        if(path!=null&&nav.ownsFamilyPath(owner)){
                            h.assertTrue(path==detached&&path.getNextNodeIndex()==heldIndex,
                                    "Natural resumption reattaches the exact unadvanced path object");
                            h.assertTrue(state.candidates()==heldCandidates&&state.attemptTicks()<=lastRemaining
                                            &&family.pathSearchesThisTick()==0,
                                    "Natural resumption does not buy a new candidate, search or deadline");
                            h.assertTrue(actualEscapeAttempt(nav)==heldAttempt
                                            &&actualPanicEvent(owner)==heldEvent
                                            &&nav.escapeAttemptActive(owner,heldAttempt)
                                            &&heldAttempt.matches(owner,heldEvent),
                                    "Resume retains the exact active attempt and immutable event after shared-alert expiry");
                            h.assertTrue(Objects.equals(origin,heldEvent.origin())
                                            &&sequence==heldEvent.sequence(),
                                    "Resume retains immutable event origin and sequence");
                            resumed++;
                        }
                        detached=null;heldAttempt=null;heldEvent=null;
                    }
                    // Outside suspension, the latest owned path, attempt and event are remembered.
                    // They are cleared only when panic stops running, so a brief loss of ownership
                    // keeps the last baseline.
                    if(path!=null&&nav.ownsFamilyPath(owner)){
                        observed=path;observedAttempt=actualEscapeAttempt(nav);
                        observedEvent=actualPanicEvent(owner);
                    }else if(!running(wet)){observed=null;observedAttempt=null;observedEvent=null;}
                }catch(RuntimeException error){failure=error;}
            };
            NeoForge.EVENT_BUS.addListener(observer);
            h.testInfo.addListener(new GameTestListener(){
                private void cleanup(){NeoForge.EVENT_BUS.unregister(observer);}
                @Override public void testStructureLoaded(GameTestInfo i){}
                @Override public void testPassed(GameTestInfo i,GameTestRunner r){cleanup();}
                @Override public void testFailed(GameTestInfo i,GameTestRunner r){cleanup();}
                @Override public void testAddedForRerun(GameTestInfo o,GameTestInfo n,GameTestRunner r){cleanup();}
            });
        }
        void check(){if(failure!=null)throw failure;}
        void finish(){
            check();LOGGER.info("DUCK_PANIC_WATER_SUSPENSION pauses={} resumed={} passiveTicks={}",
                    pauses,resumed,passiveTicks);
        }
    }

    /**
     * Unseeded variant: both ducks keep their own random.
     */
    private static void waterEscape(GameTestHelper h,boolean baby,boolean diagonal){
        waterEscape(h,baby,diagonal,null);
    }

    /**
     * Builds a water half (z 10 to 23) and a dry half (z 1 to 8) split by a wall at z 9, with a
     * sandstone layer at y 6 over the dry half. One duck starts in water and one on dry ground.
     * Both are hit at tick 30 from 8 blocks along -x, and also along -z when diagonal. Ticks 50 to
     * 230 measure owned escape distance and speed. Tick 240 compares the water escape with the dry
     * control, and ticks 231 to 279 wait for twenty fully recovered ticks.
     */
    private static void waterEscape(GameTestHelper h,boolean baby,boolean diagonal,Long seed){
        pen(h);
        for(int x=1;x<=23;x++)for(int z=10;z<=23;z++)for(int y=1;y<=3;y++)
            h.setBlock(new BlockPos(x,y,z),Blocks.WATER);
        for(int x=1;x<=23;x++)for(int y=4;y<=6;y++)
            h.setBlock(new BlockPos(x,y,9),Blocks.SMOOTH_SANDSTONE);
        for(int x=1;x<=23;x++)for(int z=1;z<=8;z++)
            h.setBlock(new BlockPos(x,6,z),Blocks.SMOOTH_SANDSTONE);
        // An offset of 0.5 puts each duck at its block's centre, and 0.1 puts it near the block's
        // corner.
        double offset=diagonal?.1:.5;FriendlyAnimal[] subjects=new FriendlyAnimal[2];
        for(int i=0;i<2;i++){
            FriendlyAnimal duck=AnimalSpecies.DUCK.entityType().create(
                    h.getLevel(),EntitySpawnReason.NATURAL);
            duck.setAge(baby?-24000:0);
            // Index 0 starts at z 15 in water, and index 1 starts at z 4 on the dry side.
            duck.setPos(h.absoluteVec(new Vec3(8.0+offset,4,(i==0?15:4)+offset)));
            if(seed!=null)duck.getRandom().setSeed(seed);
            h.getLevel().addFreshEntity(duck);
            holdCalmMoveUntilDanger(duck);subjects[i]=duck;
        }
        FriendlyAnimal wet=subjects[0],dry=subjects[1];
        TickAudit audit=new TickAudit(h,List.of(wet,dry));
        WetSuspensionAudit suspensionAudit=new WetSuspensionAudit(h,wet);
        // Per-duck arrays use index 0 for wet and 1 for dry. previous gives per-tick steps,
        // postHitOrigin is set at tick 50, and displacement and maximum keep the best distance and
        // speed seen while the escape is owned.
        Vec3[] postHitOrigin=new Vec3[2];Vec3[] previous={wet.position(),dry.position()};
        double[] displacement={0,0},maximum={0,0};
        int[] ownedTicks={0,0},minAir={300,300};boolean[] diagonalCommand={false};
        boolean[] measurementsAccepted={false};
        int[] recoveryStreak={0},previousRecoveryTick={-1},airAt240={-1};
        Object panicOwner=wet.goalSelector.getAvailableGoals().stream().map(g->g.getGoal())
                .filter(PanicGoal.class::isInstance).findFirst().orElseThrow();
        int[] submergedStreak={0},maximumSubmergedStreak={0};
        double[] maximumSourceDepth={0};
        // Attribute values at setup. Every checked tick must match them, so the escape cannot gain
        // pace by changing attributes.
        double[] movement={wet.getAttributeValue(Attributes.MOVEMENT_SPEED),dry.getAttributeValue(Attributes.MOVEMENT_SPEED)};
        double[] swim={wet.getAttributeValue(NeoForgeMod.SWIM_SPEED),dry.getAttributeValue(NeoForgeMod.SWIM_SPEED)};
        h.runAtTickTime(30,() -> {
            h.assertTrue(wet.isInWater()&&!dry.isInWater(),
                    "Panic controls settle on actual source water and separate dry ground");
            for(FriendlyAnimal duck:subjects){
                h.assertTrue(family(duck).caregiverUuid()==null&&family(duck).dependents().isEmpty(),
                        "Controls have no fabricated family driver");
                // The source point lies 8 blocks along -x from the duck, plus 8 along -z when
                // diagonal, in world coordinates.
                Vec3 sourcePosition=duck.position().add(-8,0,diagonal?-8:0);
                DamageSource source=new DamageSource(
                        duck.damageSources().magic().typeHolder(),sourcePosition);
                h.assertTrue(source.getSourcePosition().equals(sourcePosition),
                        "Real accepted hit has the documented fixed source heading");
                h.assertTrue(duck.hurtServer(h.getLevel(),source,0.25F),
                        "Real directional magic damage is accepted");
            }
        });
        for(int t=31;t<=230;t++) { final int tick=t; h.runAtTickTime(t,() -> {
            audit.check();suspensionAudit.check();
            for(int i=0;i<2;i++){
                FriendlyAnimal duck=subjects[i];PanicSnapshot p=panic(duck);
                double step=duck.position().subtract(previous[i]).horizontalDistance();
                previous[i]=duck.position();
                // Measurement starts at tick 50, twenty ticks after the hit, and the assertion
                // below requires hurtTime to be zero on every measured tick.
                if(tick==50)postHitOrigin[i]=duck.position();
                boolean owned=p.ownsEscape()&&running(duck)&&!duck.getNavigation().isDone();
                if(tick>=50&&owned){
                    h.assertValueEqual(0,duck.hurtTime,
                            "Sustained measurement excludes actual hurt/knockback interval");
                    // step*20 turns a per-tick horizontal step into blocks per second: a 0.1 block
                    // step counts as 2.0.
                    ownedTicks[i]++;maximum[i]=Math.max(maximum[i],step*20);
                    displacement[i]=Math.max(displacement[i],
                            duck.position().subtract(postHitOrigin[i]).horizontalDistance());
                }
                h.assertTrue(duck.isAlive()&&!duck.isNoAi()&&!duck.isNoGravity(),
                        "Panic motion uses real active AI and physics");
                h.assertTrue(duck.getHealth()==5.75F,
                        "Measured escape adds no environmental damage after the accepted hit");
                minAir[i]=Math.min(minAir[i],duck.getAirSupply());
                if(i==0){
                    // Counts consecutive ticks with the wet duck's eyes in water; the longest run
                    // must stay at or under 30.
                    submergedStreak[0]=duck.isEyeInFluid(FluidTags.WATER)?submergedStreak[0]+1:0;
                    maximumSubmergedStreak[0]=Math.max(maximumSubmergedStreak[0],submergedStreak[0]);
                    // Depth runs from the surface of the source cell at relative (8, 3, 15) down
                    // to the duck's feet; it is only logged.
                    BlockPos surfaceCell=h.absolutePos(new BlockPos(8,3,15));
                    double sourceSurface=surfaceCell.getY()
                            +h.getLevel().getFluidState(surfaceCell).getHeight(h.getLevel(),surfaceCell);
                    maximumSourceDepth[0]=Math.max(maximumSourceDepth[0],sourceSurface-duck.getY());
                }
                h.assertTrue(duck.getAttributeValue(Attributes.MOVEMENT_SPEED)==movement[i]
                                &&duck.getAttributeValue(NeoForgeMod.SWIM_SPEED)==swim[i],
                        "Escape does not mutate movement or swim attributes");
                if(i==1){
                    h.assertFalse(duck.isInWater(),
                            "Dry panic control stays on real dry terrain");
                    h.assertTrue(duck.duckFlight().view().launches()==0
                                    &&!duck.getDuckFlightState().present(),
                            "Dry ground-pace reference never launches or publishes flight");
                }
            }
            MoveControl control=wet.getMoveControl();
            Vec3 wantedDelta=new Vec3(control.getWantedX(),control.getWantedY(),control.getWantedZ())
                    .subtract(wet.position());
            // A wanted target more than 0.12 away on both x and z while panic owns the escape
            // counts as a two-axis command, which diagonal runs require.
            if(panic(wet).ownsEscape()&&running(wet)&&Math.abs(wantedDelta.x)>.12&&Math.abs(wantedDelta.z)>.12)
                diagonalCommand[0]=true;
            // Diagnostic logging only: the dry control at ticks 40 and 50, and the wet duck every
            // ten ticks.
            if(tick==40||tick==50){
                Path dryRoute=dry.getNavigation().getPath();
                LOGGER.info("DUCK_PANIC_DRY_CONTROL baby={} diagonal={} seed={} tick={} root={} onGround={} flightPhase={} flight={} running={} owned={} navDone={} nodes={} index={}",
                        baby,diagonal,seed,tick,h.relativeVec(dry.position()),dry.onGround(),
                        dry.getDuckFlightState().phase(),dry.duckFlight().view(),running(dry),
                        panic(dry).ownsEscape(),dry.getNavigation().isDone(),
                        dryRoute==null?0:dryRoute.getNodeCount(),
                        dryRoute==null?-1:dryRoute.getNextNodeIndex());
            }
            if(tick%10==0){
                Path route=wet.getNavigation().getPath();
                LOGGER.info("DUCK_PANIC_WATER baby={} diagonal={} tick={} root={} delta={} wantedDelta={} command={} running={} owned={} navDone={} nodes={} index={} air={} health={}",
                        baby,diagonal,tick,h.relativeVec(wet.position()),wet.getDeltaMovement(),wantedDelta,
                        control.getSpeedModifier(),running(wet),panic(wet).ownsEscape(),
                        wet.getNavigation().isDone(),route==null?0:route.getNodeCount(),
                        route==null?-1:route.getNextNodeIndex(),wet.getAirSupply(),wet.getHealth());
            }
        }); }
        for(int t=231;t<=279;t++){final int tick=t;h.runAtTickTime(t,() -> {
            audit.check();suspensionAudit.check();
            for(int i=0;i<2;i++){
                FriendlyAnimal duck=subjects[i];
                h.assertTrue(duck.isAlive()&&!duck.isNoAi()&&!duck.isNoGravity(),
                        "Recovery uses real active AI and physics");
                h.assertTrue(duck.getHealth()==5.75F,
                        "Recovery adds no damage after the accepted hit");
                minAir[i]=Math.min(minAir[i],duck.getAirSupply());
                if(i==0){
                    submergedStreak[0]=duck.isEyeInFluid(FluidTags.WATER)?submergedStreak[0]+1:0;
                    maximumSubmergedStreak[0]=Math.max(maximumSubmergedStreak[0],submergedStreak[0]);
                    BlockPos surfaceCell=h.absolutePos(new BlockPos(8,3,15));
                    double sourceSurface=surfaceCell.getY()
                            +h.getLevel().getFluidState(surfaceCell).getHeight(h.getLevel(),surfaceCell);
                    maximumSourceDepth[0]=Math.max(maximumSourceDepth[0],sourceSurface-duck.getY());
                }
                h.assertTrue(duck.getAttributeValue(Attributes.MOVEMENT_SPEED)==movement[i]
                                &&duck.getAttributeValue(NeoForgeMod.SWIM_SPEED)==swim[i],
                        "Recovery does not mutate movement or swim attributes");
                if(i==1){
                    h.assertFalse(duck.isInWater(),
                            "Dry control stays on real dry terrain during recovery");
                    h.assertTrue(duck.duckFlight().view().launches()==0
                                    &&!duck.getDuckFlightState().present(),
                            "Dry ground-pace reference never launches or publishes flight during recovery");
                }
            }
            // The bounds checked at tick 240 must keep holding through recovery: no eye-submersion
            // run over 30 ticks and air never below 260.
            h.assertTrue(maximumSubmergedStreak[0]<=30&&minAir[0]>=260,
                    "Air and continuous submersion remain bounded through the entire recovery window");
            if(tick==240)airAt240[0]=wet.getAirSupply();
            DuckSurfaceNavigation nav=(DuckSurfaceNavigation)wet.getNavigation();
            DuckFamilyPathing.EscapeAttempt attempt=actualEscapeAttempt(nav);
            // Recovery counts as finished when panic is not running, no escape is owned, attempt
            // ticks are zero, nothing is suspended, no path is owned, and any stored escape
            // attempt is inactive.
            boolean finished=!running(wet)&&!panic(wet).ownsEscape()
                    &&panic(wet).attemptTicks()==0&&!nav.suspended()
                    &&!nav.ownsFamilyPath(panicOwner)
                    &&(attempt==null||!nav.escapeAttemptActive(panicOwner,attempt));
            boolean breathing=finished&&wet.getAirSupply()==300&&!wet.isEyeInFluid(FluidTags.WATER);
            // Counts consecutive entity ticks of full recovery; a skipped tick restarts the streak.
            recoveryStreak[0]=breathing?(wet.tickCount==previousRecoveryTick[0]+1?recoveryStreak[0]+1:1):0;
            // Stores this tick's entity tick for the next comparison; a repeated or skipped
            // tickCount restarts the streak at 1.
            previousRecoveryTick[0]=wet.tickCount;
            // Success needs both the passed tick-240 measurements and twenty recovered ticks in a
            // row. Without both, tick 279 fails with a diagnostic summary.
            if(measurementsAccepted[0]&&recoveryStreak[0]>=20){
                audit.finish();suspensionAudit.finish();
                LOGGER.info("DUCK_PANIC_WATER_RECOVERY baby={} diagonal={} seed={} completionTick={} stableTicks={} airAt240={} finalAir={} minAir={} longestEyeSubmersion={} maximumSourceDepth={}",
                        baby,diagonal,seed,tick,recoveryStreak[0],airAt240[0],wet.getAirSupply(),
                        minAir[0],maximumSubmergedStreak[0],maximumSourceDepth[0]);
                h.succeed();
            }else if(tick==279)h.assertTrue(false,
                    "Water escape must finish and recover twenty consecutive full-air/eyes-clear real ticks within the unchanged280-tick timeout; stable="+recoveryStreak[0]+" finalAir="+wet.getAirSupply()+" running="+running(wet)+" owned="+panic(wet).ownsEscape()+" attemptTicks="+panic(wet).attemptTicks());
        });}
        // Runs the measurement checks once. The wet duck needs at least 20 owned ticks and more
        // than 2 blocks from its tick-50 position. The dry duck needs at least 10 owned ticks and
        // a peak above 0.5 blocks per second, and the wet peak may not exceed the dry peak.
        // Passing unlocks the success path in the recovery loop.
        h.runAtTickTime(240,() -> {
            audit.check();suspensionAudit.check();
        LOGGER.info("DUCK_PANIC_WATER_RESULT baby={} diagonal={} wetPostHitOwnedDistance={} dryPostHitOwnedDistance={} wetMaximum={} dryMaximum={} wetOwnedTicks={} dryOwnedTicks={} minAir={} airAt240={} diagonalCommand={} longestEyeSubmersion={} maximumSourceDepth={} seed={} dryFlight={}",
                    baby,diagonal,displacement[0],displacement[1],maximum[0],maximum[1],
                    ownedTicks[0],ownedTicks[1],minAir[0],wet.getAirSupply(),diagonalCommand[0],
                    maximumSubmergedStreak[0],maximumSourceDepth[0],seed,dry.duckFlight().view());
            h.assertTrue(ownedTicks[0]>=20&&displacement[0]>2.0,
                    "Actual sustained owned water escape covers two blocks after the hurt interval: "+displacement[0]);
            h.assertTrue(ownedTicks[1]>=10&&maximum[1]>.5&&maximum[0]<=maximum[1],
                    "Water escape remains bounded by independently observed unchanged dry panic pace");
            h.assertTrue(maximumSubmergedStreak[0]<=30&&minAir[0]>=260,
                    "Inherited urgent bobbing remains brief and safely breathing; physical depth observed separately: underwater="+maximumSubmergedStreak[0]+" minAir="+minAir[0]+" depth="+maximumSourceDepth[0]);
            h.assertTrue(wet.getHealth()==5.75F,
                    "Sustained water escape adds no damage before bounded post-attempt recovery");
            h.assertTrue(!diagonal||diagonalCommand[0],
                    "Diagonal control really issued a two-component waypoint command");
            measurementsAccepted[0]=true;
        });
    }

    /**
     * Identity as persisted: the caregiver UUID and the set of dependent UUIDs. Using a set makes
     * equality independent of order.
     */
    private record SavedIdentity(UUID caregiver,Set<UUID> dependents){}
    /**
     * Saves the duck, reads only its DuckFamily compound into a fresh DuckFamilyState and extracts
     * the UUIDs, so the comparison covers what would survive a reload rather than in-memory state.
     */
    private static SavedIdentity savedIdentity(GameTestHelper h,FriendlyAnimal duck){
        ProblemReporter.Collector errors=new ProblemReporter.Collector();
        DuckFamilyState state=new DuckFamilyState();
        state.read(TagValueInput.create(errors,h.getLevel().registryAccess(),
                save(h,duck).getCompoundOrEmpty("DuckFamily")));
        h.assertTrue(errors.isEmpty(),"Actual saved family identity parses without errors");
        return new SavedIdentity(state.view().caregiverUuid(),state.view().dependents().stream()
                .map(DuckFamilyState.DependentView::uuid).collect(Collectors.toUnmodifiableSet()));
    }

    /**
     * Creates a natural adult when parent is null and otherwise a bred baby of that parent. It
     * sets age, seed and position, asserts zero starting velocity, admits the duck, then adds a
     * MOVE-holding goal that yields once released[0] becomes true. All members share one released
     * array, so a single write frees the whole family.
     */
    private static FriendlyAnimal seededShoreDuck(GameTestHelper h,FriendlyAnimal parent,double x,double z,
                                                  long seed,boolean[] released){
        FriendlyAnimal duck=parent==null
                ?AnimalSpecies.DUCK.entityType().create(h.getLevel(),EntitySpawnReason.NATURAL)
                :parent.getBreedOffspring(h.getLevel(),parent);
        h.assertTrue(duck!=null,"Real shore-family member is created");
        duck.setAge(parent==null?0:-24000);duck.getRandom().setSeed(seed);
        duck.setPos(h.absoluteVec(new Vec3(x,4,z)));
        h.assertTrue(duck.getDeltaMovement().equals(Vec3.ZERO),
                "Shore scenario has no initial probe impulse");
        h.assertTrue(h.getLevel().addFreshEntity(duck),"Shore family is actually admitted");
        // Holds the MOVE flag until the family is released.
        duck.goalSelector.addGoal(2,new net.minecraft.world.entity.ai.goal.Goal(){
            {setFlags(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE));}
            @Override public boolean canUse(){return !released[0]&&duck.isAlive();}
            @Override public boolean canContinueToUse(){return canUse();}
        });
        return duck;
    }

    /**
     * Water fills x 9 to 23, leaving dry land at x 1 to 8 where the caregiver and its two babies
     * start. At tick 20, identities are saved, the family is released, and the caregiver or first
     * baby is hit from 8 blocks along template -x. Through tick 580, each member must cross into
     * the water, escape under ownership and stay within breathing bounds. Later the family must
     * regroup calmly for twenty ticks in a row with its saved links unchanged.
     */
    private static void mixedShoreFamily(GameTestHelper h,boolean babyOrigin){
        pen(h);
        for(int x=9;x<=23;x++)for(int z=1;z<=23;z++)for(int y=1;y<=3;y++)
            h.setBlock(new BlockPos(x,y,z),Blocks.WATER);
        boolean[] released={false};
        // Separate seed bases per origin; the three members use base, base+1 and base+2.
        long seedBase=babyOrigin?711L:701L;
        FriendlyAnimal parent=seededShoreDuck(h,null,7.5,12.5,seedBase,released);
        FriendlyAnimal first=seededShoreDuck(h,parent,5.5,10.5,seedBase+1,released);
        FriendlyAnimal second=seededShoreDuck(h,parent,5.5,20.5,seedBase+2,released);
        List<FriendlyAnimal> subjects=List.of(parent,first,second);
        FriendlyAnimal source=babyOrigin?first:parent;
        TickAudit audit=new TickAudit(h,subjects);
        SavedIdentity[] saved=new SavedIdentity[3];Vec3[] postHit=new Vec3[3];
        double[] moved=new double[3],maxDepth=new double[3],movement=new double[3],swim=new double[3];
        int[] owned=new int[3],minAir={300,300,300},submerged=new int[3],longest=new int[3];
        String[] deepest={"unobserved","unobserved","unobserved"},previousPost=new String[3],
                latestPost=new String[3];
        boolean[] crossed=new boolean[3];int[] calmObservations={0},stable={0},maximumStable={0};
        long[] token={0};boolean[] sawEpisode={false};
        // Absolute-space vectors for the template origin, its unit +x direction and an 8-block -x
        // offset, so projections and the hit direction follow any structure rotation.
        Vec3 templateOrigin=h.absoluteVec(Vec3.ZERO);
        Vec3 templateX=h.absoluteVec(new Vec3(1,0,0)).subtract(templateOrigin);
        Vec3 templateWest=h.absoluteVec(new Vec3(-8,0,0)).subtract(templateOrigin);
        // After release, each member's post-tick builds a text summary that the deepest-point
        // record later includes. Ticks with an owned, running, unfinished escape and zero hurtTime
        // add to owned and moved, and postHit is set on the first such tick.
        Consumer<EntityTickEvent.Post> travelObserver=event -> {
            if(!released[0]||h.testInfo.isDone())return;
            for(int i=0;i<subjects.size();i++){
                FriendlyAnimal duck=subjects.get(i);if(event.getEntity()!=duck)continue;
                previousPost[i]=latestPost[i];
                Path route=duck.getNavigation().getPath();PanicSnapshot danger=panic(duck);
                latestPost[i]="entityTick="+duck.tickCount
                        +",gameTick="+h.getLevel().getGameTime()+",root="+duck.position()
                        +",delta="+duck.getDeltaMovement()+",running="+running(duck)+",owned="+danger.ownsEscape()
                        +",episode="+danger.ticks()+",attempt="+danger.attemptTicks()+",navDone="+duck.getNavigation().isDone()
                        +",path="+(route==null?0:System.identityHashCode(route))+",index="+(route==null?-1:route.getNextNodeIndex())
                        +",air="+duck.getAirSupply();
                if(duck.hurtTime==0&&danger.ownsEscape()&&running(duck)&&!duck.getNavigation().isDone()){
                    if(postHit[i]==null)postHit[i]=duck.position();
                    owned[i]++;moved[i]=Math.max(moved[i],duck.position().subtract(postHit[i]).horizontalDistance());
                }
            }
        };
        NeoForge.EVENT_BUS.addListener(travelObserver);
        h.testInfo.addListener(new GameTestListener(){
            private void cleanup(){NeoForge.EVENT_BUS.unregister(travelObserver);}
            @Override public void testStructureLoaded(GameTestInfo i){}
            @Override public void testPassed(GameTestInfo i,GameTestRunner r){cleanup();}
            @Override public void testFailed(GameTestInfo i,GameTestRunner r){cleanup();}
            @Override public void testAddedForRerun(GameTestInfo o,GameTestInfo n,GameTestRunner r){cleanup();}
        });
        for(int i=0;i<3;i++){FriendlyAnimal duck=subjects.get(i);movement[i]=duck.getAttributeValue(Attributes.MOVEMENT_SPEED);swim[i]=duck.getAttributeValue(NeoForgeMod.SWIM_SPEED);}
        h.runAtTickTime(20,() -> {
            linked(h,parent,first);linked(h,parent,second);
            for(int i=0;i<3;i++){
                h.assertFalse(subjects.get(i).isInWater(),
                        "Each real member begins on the supported dry side");
                // Identities are saved here, before release, and compared with fresh saves at tick
                // 590.
                saved[i]=savedIdentity(h,subjects.get(i));
            }
            // Release comes before the hit in the same callback, so the family is free to move on
            // the tick the episode starts.
            released[0]=true;
            DamageSource damage=new DamageSource(source.damageSources().magic().typeHolder(),source.position().add(templateWest));
            h.assertTrue(source.hurtServer(h.getLevel(),damage,0.25F),"One real shore-family hit is accepted");
        });
        h.runAtTickTime(25,() -> {
            token[0]=panic(source).sequence();
            h.assertTrue(token[0]>0,"Actual hit created a nonzero family episode");
            for(FriendlyAnimal duck:subjects){
                h.assertValueEqual(source.getUUID(),panic(duck).origin(),
                        "Mixed-shore family receives actual source identity");
                h.assertValueEqual(token[0],panic(duck).sequence(),
                        "Shore relay retains exactly one event identity");
            }
            // The caregiver broadcasts once whichever member was hit, the same rule as on open
            // ground.
            h.assertValueEqual(1,panic(parent).dispatches(),
                    "Caregiver broadcasts the genuine shore episode once");
        });
        // Every tick from 26 to 580 rechecks links, per-member episode rules and bounds. It also
        // tracks whether the whole family is at once calm, grouped, able to move and fully
        // recovered.
        for(int t=26;t<=580;t++) { final int tick=t; h.runAtTickTime(t,() -> {
            audit.check();linked(h,parent,first);linked(h,parent,second);
            boolean allCalm=true,allClose=true,allEligible=true,allRecovered=true;
            for(int i=0;i<3;i++){
                FriendlyAnimal duck=subjects.get(i);PanicSnapshot danger=panic(duck);
                DuckFamilyState.View family=family(duck);
                // A member counts as crossed once it is in water at least 9.25 blocks along
                // template +x from the origin, past the water's start at x 9.
                crossed[i]|=duck.isInWater()&&duck.position().subtract(templateOrigin).dot(templateX)>=9.25;
                if(danger.ticks()>0){
                    sawEpisode[0]=true;
                    h.assertFalse(family.following()||family.waiting(),
                            "Active shore episode forbids forced follow or waiting reunion");
                    h.assertValueEqual(source.getUUID(),danger.origin(),
                            "Shore episode keeps original damaged identity");
                    h.assertValueEqual(token[0],danger.sequence(),
                            "No new episode is minted by recipients");
                }
                // Counts ticks where a calm member is following or waiting; the count is only
                // logged.
                if(!running(duck)&&danger.ticks()==0&&(family.following()||family.waiting()))calmObservations[0]++;
                allCalm&=!running(duck)&&danger.ticks()==0&&!danger.ownsEscape();
                // The caregiver is the grouping reference, and each baby must be within 3 blocks
                // of it (squared distance 9).
                allClose&=i==0||duck.distanceToSqr(parent)<=9.0;
                allEligible&=duck.duckFamily().movementAvailable()&&(i==0||duck.duckFamily().followTarget().isPresent());
                allRecovered&=duck.getAirSupply()==300&&!duck.isEyeInFluid(FluidTags.WATER);
                h.assertTrue(duck.isAlive()&&!duck.isNoAi()&&!duck.isNoGravity()&&!duck.isPassenger(),
                        "Shore travel keeps real active physics");
                // The hit member stays at 5.75 and the others at their full 6.0.
                h.assertTrue(duck.getHealth()==(duck==source?5.75F:6.0F),
                        "Family escape adds no environmental damage");
                h.assertTrue(duck.getAttributeValue(Attributes.MOVEMENT_SPEED)==movement[i]
                                &&duck.getAttributeValue(NeoForgeMod.SWIM_SPEED)==swim[i],
                        "Shore movement attributes remain unchanged");
                if(duck.isBaby())h.assertFalse(duck.canOrdinaryDuckFlight()||duck.isFallFlying(),
                        "Young members never use flight to cross the shore");
                minAir[i]=Math.min(minAir[i],duck.getAirSupply());
                submerged[i]=duck.isEyeInFluid(FluidTags.WATER)?submerged[i]+1:0;
                longest[i]=Math.max(longest[i],submerged[i]);
                if(duck.isInWater()){
                    // Depth is measured against the water surface at relative (10, 3, 12). Each
                    // new deepest point stores a description that includes the two most recent
                    // post-tick summaries.
                    BlockPos surface=h.absolutePos(new BlockPos(10,3,12));
                    double height=surface.getY()+h.getLevel().getFluidState(surface).getHeight(h.getLevel(),surface);
                    double depth=height-duck.getY();
                    if(depth>maxDepth[i]){
                        maxDepth[i]=depth;
                        deepest[i]="testTick="+tick+",entityTick="+duck.tickCount+",episode="+danger.ticks()
                                +",running="+running(duck)+",owned="+danger.ownsEscape()
                                +",following="+family.following()+",waiting="+family.waiting()
                                +",navDone="+duck.getNavigation().isDone()+",root="+duck.position()
                                +",delta="+duck.getDeltaMovement()+",air="+duck.getAirSupply()
                                +" | previousPost="+previousPost[i]+" | latestPost="+latestPost[i];
                    }
                }
            }
            // The streak counts only from tick 240 and resets on any tick where a condition fails;
            // maximumStable keeps the best run. For example, 15 good ticks, one bad, then 22 good
            // gives 22.
            stable[0]=tick>=240&&allCalm&&allClose&&allEligible&&allRecovered?stable[0]+1:0;
            maximumStable[0]=Math.max(maximumStable[0],stable[0]);
        }); }
        h.runAtTickTime(590,() -> {
            audit.finish();
            LOGGER.info("DUCK_PANIC_MIXED_SHORE babyOrigin={} seeds={},{},{} moved={} ownedTicks={} crossed={} minAir={} longestUnderwater={} maxDepth={} calmObservations={} stableTicks={} deepest={} finalAir={}",
                    babyOrigin,seedBase,seedBase+1,seedBase+2,Arrays.toString(moved),Arrays.toString(owned),Arrays.toString(crossed),Arrays.toString(minAir),Arrays.toString(longest),Arrays.toString(maxDepth),calmObservations[0],maximumStable[0],Arrays.toString(deepest),subjects.stream().map(Entity::getAirSupply).toList());
            // The family must have shown an episode and reached a stable run of at least 20 ticks.
            // Each member must have crossed, moved more than 2 blocks over at least 20 owned
            // ticks, kept the breathing bounds, ended with full air and kept its saved identity.
            h.assertTrue(sawEpisode[0]&&maximumStable[0]>=20,
                    "Actual shared shore escape restores eligible calm family movement and twenty grouped, full-air, eyes-clear ticks");
            for(int i=0;i<3;i++){
                FriendlyAnimal duck=subjects.get(i);
                h.assertTrue(crossed[i]&&owned[i]>=20&&moved[i]>2.0,
                        "Each member really escapes across shore on owned navigation: "+i);
                h.assertTrue(longest[i]<=30&&minAir[i]>=260&&duck.getAirSupply()==300,
                        "Each shore-family member meets breathing/recovery safety bounds; physical depth is observed separately: "+i);
                h.assertValueEqual(saved[i],savedIdentity(h,duck),
                        "Actual saved caregiver/dependent UUID links survive escape and regrouping");
            }h.succeed();
        });
    }
}
