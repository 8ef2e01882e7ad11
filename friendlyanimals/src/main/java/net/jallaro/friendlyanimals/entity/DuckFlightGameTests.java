/*
 * Game tests that drive real ducks in a walled pen and check the flight feature from the outside.
 * Each case is registered as a test function and timed with runAtTickTime callbacks.
 * Single-element arrays carry values between those callbacks. Most cases follow the same order:
 * pen() builds the arena, duck() spawns a subject, hit() causes panic at tick 70, and the ticks
 * after that watch the flight controller view. In the cases that interrupt flight, the
 * interruption happens once powered ticks reach three.
 */
package net.jallaro.friendlyanimals.entity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Duck-flight game tests, registered only when the friendlyanimals.gametests property is set. */
public final class DuckFlightGameTests {
    /**
     * Used only by solo and noAi to log the measurements they observed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DuckFlightGameTests.class);
    /**
     * Deferred register for test functions in the friendlyanimals namespace; it is attached to the
     * mod bus inside register().
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");
    /**
     * One test: its registered path, its body, and its timeout in ticks. Each timeout must be
     * later than the case's last scheduled check, for example 245 for the check at tick 220 and
     * 200 for the one at tick 150.
     */
    private record Case(String name, Consumer<GameTestHelper> run, int ticks) {}
    private static final List<Case> CASES = List.of(
            new Case("duck_flight_solo_physics", DuckFlightGameTests::solo, 150),
            new Case("duck_flight_family_ground_fallback", DuckFlightGameTests::family, 150),
            new Case("duck_flight_whole_corridor_fixtures", DuckFlightGameTests::corridors, 150),
            new Case("duck_flight_roof_ground_fallback", DuckFlightGameTests::roofFallback, 150),
            new Case("duck_flight_young_arrival_abort", h -> interruption(h, "young"), 150),
            new Case("duck_flight_obstacle_abort", h -> interruption(h, "obstacle"), 150),
            new Case("duck_flight_noai_interrupt", DuckFlightGameTests::noAi, 150),
            new Case("duck_flight_age_passenger_interrupt", DuckFlightGameTests::ageAndPassenger, 245),
            new Case("duck_flight_replacement_owner", h -> interruption(h, "replacement"), 150),
            new Case("duck_flight_transient_restore", DuckFlightGameTests::restore, 200));
    private DuckFlightGameTests() {}
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("friendlyanimals", path); }
    /**
     * Registers nothing unless the friendlyanimals.gametests system property is true and
     * friendlyanimals.duckFamilyUnloadOnly is not. Without this, test functions would appear in
     * ordinary runs.
     */
    public static void register(final IEventBus bus) {
        if (!Boolean.getBoolean("friendlyanimals.gametests") || Boolean.getBoolean("friendlyanimals.duckFamilyUnloadOnly")) return;
        // Holders are added in CASES order, so index i here matches CASES.get(i) in the listener
        // below.
        List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered = new ArrayList<>();
        for (Case test : CASES) registered.add(FUNCTIONS.register(test.name(), () -> test.run()));
        FUNCTIONS.register(bus);
        bus.addListener((RegisterGameTestsEvent event) -> {
            for (int i = 0; i < CASES.size(); i++) {
                Case test = CASES.get(i); DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function = registered.get(i);
                // Each case gets its own environment, an empty AllOf, registered under the case
                // name plus _environment.
                Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id(test.name() + "_environment"), new TestEnvironmentDefinition.AllOf());
                // All cases share the duck_family_test_pen structure. TestData receives the case's
                // tick timeout, zero setup ticks and true.
                event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(), new TestData<>(environment, id("duck_family_test_pen"), test.ticks(), 0, true)));
            }
        });
    }
    /**
     * Builds a 25 by 25 arena. Layers 0 to 3 are solid floor, and layers 4 to 8 are air inside a
     * one-block border wall. Ducks stand at local y 4 on an interior of x and z from 1 to 23.
     */
    private static void pen(GameTestHelper H) { for (int x=0;x<25;x++) for(int z=0;z<25;z++){ for(int y=0;y<=3;y++) H.setBlock(new BlockPos(x,y,z),Blocks.SMOOTH_SANDSTONE); for(int y=4;y<=8;y++) H.setBlock(new BlockPos(x,y,z),x==0||x==24||z==0||z==24?Blocks.SMOOTH_SANDSTONE:Blocks.AIR); } }
    /**
     * Spawns a duck at local (x, 4, z); a baby gets age -24000 and an adult gets 0. A priority-2
     * goal holding the MOVE flag stays usable while the duck is alive and its AI is on. It never
     * moves the duck, so goals with larger priority numbers cannot take movement. The private
     * restCooldown is set to 2000 by reflection, and a missing field fails the test with
     * IllegalStateException.
     */
    private static FriendlyAnimal duck(GameTestHelper H, boolean baby, double x, double z) { FriendlyAnimal d=AnimalSpecies.DUCK.entityType().create(H.getLevel(),EntitySpawnReason.COMMAND); H.assertTrue(d!=null,"Registered duck constructs"); d.setAge(baby?-24000:0); d.setPos(H.absoluteVec(new Vec3(x,4,z))); H.getLevel().addFreshEntity(d); d.goalSelector.addGoal(2, new Goal(){{setFlags(EnumSet.of(Flag.MOVE));}@Override public boolean canUse(){return d.isAlive()&&!d.isNoAi();}@Override public boolean canContinueToUse(){return canUse();}}); try{Field f=FriendlyAnimal.class.getDeclaredField("restCooldown"); f.setAccessible(true); f.setInt(d,2000);}catch(ReflectiveOperationException e){throw new IllegalStateException(e);} return d; }
    /**
     * Deals 0.25 magic damage and asserts that the duck accepted it; this is the trigger every
     * flight case uses.
     */
    private static void hit(GameTestHelper H, FriendlyAnimal d) { H.assertTrue(d.hurtServer(H.getLevel(),d.damageSources().magic(),.25f),"Own real non-fire panic damage accepted"); }
    /**
     * Per-tick guard. It asserts the caps on the controller's query counters and on the live peaks
     * of those counters, the young-visit cap and the powered-tick cap. It also asserts that
     * gravity is on and that the family made at most one path search this tick.
     */
    private static void bounded(GameTestHelper H, FriendlyAnimal d) {
        DuckFlightController.View v=d.duckFlight().view();
        H.assertTrue(v.candidates()<=6 && v.samples()<=150 && v.cells()<=3087 && v.chunks()<=9 && v.livingVisits()<=32, "Hard candidate/sample/cell/chunk/living bounds: "+v);
        H.assertTrue(v.maxLiveCells()<=3087 && v.maxLiveChunks()<=9 && v.maxLiveLivingVisits()<=32, "Live validation retains hard query bounds");
        H.assertTrue(d.duckFamily().flightYoungVisits()<=128, "Young scan bounded");
        H.assertTrue(v.poweredTicks()<=40 && !d.isNoGravity(), "Normal gravity and forty-tick ceiling");
        H.assertTrue(d.duckFamily().view().pathSearchesThisTick()<=1, "Original shared ground path budget unchanged");
    }
    private static void solo(GameTestHelper H) {
        // Each array is a mutable cell written by the tick lambdas. A launch or land value of -1
        // means not yet seen.
        pen(H); FriendlyAnimal d=duck(H,false,12.5,12.5); Vec3[] start={null}; double[] max={0}; int[] air={0}; long[] launch={-1},land={-1};
        // Width, height and movement speed are captured before flight so tick 125 can require them
        // to be unchanged.
        float w=d.getBbWidth(),h=d.getBbHeight(); double speed=d.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Requires at least two clean family discovery snapshots before the hit, and records the
        // start position for the distance and peak checks.
        H.runAtTickTime(70,()->{ H.assertTrue(d.duckFamily().view().cleanDiscoverySnapshots()>=2,"Two actual prior clean family discoveries"); start[0]=d.position(); hit(H,d); });
        // Records the first tick with a launch and counts airborne ticks along with the peak rise
        // above the start. Landing is the first grounded tick after a launch and after at least
        // one airborne tick. Example: a launch seen at tick 80 and a landing at tick 100 gives 20,
        // which passes the 40-tick limit.
        for(int t=71;t<=122;t++){ final int tt=t; H.runAtTickTime(t,()->{ bounded(H,d); DuckFlightController.View v=d.duckFlight().view(); if(v.launches()>0&&launch[0]<0)launch[0]=tt; if(!d.onGround()){air[0]++;max[0]=Math.max(max[0],d.getY()-start[0].y);} if(launch[0]>=0&&air[0]>0&&d.onGround()&&land[0]<0)land[0]=tt; }); }
        // The peak must lie between 0.5 and 1.25 blocks, the duck must spend at least 8 airborne
        // ticks and travel at least 3 horizontal blocks, and it must make exactly one launch.
        H.runAtTickTime(125,()->{ DuckFlightController.View v=d.duckFlight().view(); H.assertTrue(v.launches()==1,"Exactly one real launch: "+v); H.assertTrue(air[0]>=8&&max[0]>=.5&&max[0]<=1.25,"Meaningful bounded flight: airborne="+air[0]+" peak="+max[0]); H.assertTrue(d.position().subtract(start[0]).horizontalDistance()>=3,"Real flight translates at least three blocks"); H.assertTrue(land[0]>launch[0]&&land[0]-launch[0]<=40&&d.onGround(),"Actual supported touchdown within forty ticks"); H.assertFalse(d.getDuckFlightState().present(),"Touchdown clears transient state"); H.assertTrue(d.getBbWidth()==w&&d.getBbHeight()==h&&d.getAttributeValue(Attributes.MOVEMENT_SPEED)==speed,"Flight never changes physical bounds or land attribute"); LOGGER.info("DUCK_FLIGHT_PHYSICS air={} peak={} travel={} launch={} land={} view={}",air[0],max[0],d.position().subtract(start[0]).horizontalDistance(),launch[0],land[0],v); H.succeed(); });
    }
    private static void family(GameTestHelper H) {
        // The child comes from getBreedOffspring, so the adult is its parent. It is forced to baby
        // and placed 1.5 blocks east of the adult.
        pen(H); FriendlyAnimal adult=duck(H,false,10.5,12.5); FriendlyAnimal child=adult.getBreedOffspring(H.getLevel(),adult); H.assertTrue(child!=null,"Breeding creates provisional dependent"); child.setBaby(true); child.setPos(H.absoluteVec(new Vec3(12,4,12.5))); H.getLevel().addFreshEntity(child); Vec3[] start={null};
        // Requires a non-empty dependents roster before both ducks are hit in the same tick.
        H.runAtTickTime(70,()->{H.assertTrue(!adult.duckFamily().view().dependents().isEmpty(),"Real caregiver roster populated");start[0]=adult.position();hit(H,adult);hit(H,child);});
        // For 50 ticks neither duck may launch, and the adult must report canOrdinaryDuckFlight as
        // false.
        for(int t=71;t<=120;t++)H.runAtTickTime(t,()->{ H.assertTrue(adult.duckFlight().view().launches()==0&&child.duckFlight().view().launches()==0,"Caregiver and baby always stay grounded"); H.assertFalse(adult.canOrdinaryDuckFlight(),"Original ordinary family permission remains vetoed"); });
        // Moving more than one block shows that the adult still escaped on foot.
        H.runAtTickTime(125,()->{H.assertTrue(adult.position().subtract(start[0]).horizontalDistance()>1,"Caregiver retains real ground escape");H.succeed();});
    }
    // Fills local x=15, z=5..20 at the given height; the duck's east plan crosses this line.
    private static void stripe(GameTestHelper H, int localY, BlockState state){for(int z=5;z<=20;z++)H.setBlock(new BlockPos(15,localY,z),state);}
    /**
     * Asks for a plan using a point one block toward -x from the duck. From local x 12.5, the
     * stripes at x 15 then lie on the planned route.
     */
    private static DuckFlightPlan.Result eastPlan(FriendlyAnimal d){return DuckFlightPlan.find(d,d.position().add(-1,0,0));}
    /**
     * Runs entirely within tick 70 and uses planning only; no flight takes place. After each
     * change the code restores the original block before the next check, so every rejection can be
     * traced to one block type.
     */
    private static void corridors(GameTestHelper H) {
        pen(H); FriendlyAnimal d=duck(H,false,12.5,12.5);
        H.runAtTickTime(70,()->{
            // The baseline plan must read more than 100 cells but no more than 3087.
            DuckFlightPlan.Result valid=eastPlan(d); H.assertTrue(valid.plan()!=null,"Whole real flat corridor accepted: "+valid); H.assertTrue(valid.cells()>100&&valid.cells()<=3087,"Whole ribbon reads actual support/air beyond endpoints");
            // Obstacles are placed at body height, y 4, and each one must make the plan null.
            for(Block obstacle:new Block[]{Blocks.STONE,Blocks.OAK_FENCE,Blocks.FIRE,Blocks.WATER}){stripe(H,4,obstacle.defaultBlockState());H.assertTrue(eastPlan(d).plan()==null,"Intermediate full sweep rejects "+obstacle);stripe(H,4,Blocks.AIR.defaultBlockState());}
            // Support variants replace the floor layer at y 3, which is refilled with smooth
            // sandstone afterward.
            for(Block support:new Block[]{Blocks.AIR,Blocks.WATER,Blocks.MAGMA_BLOCK,Blocks.POWDER_SNOW,Blocks.STONE_SLAB}){stripe(H,3,support.defaultBlockState());H.assertTrue(eastPlan(d).plan()==null,"Flat abort ribbon rejects "+support);stripe(H,3,Blocks.SMOOTH_SANDSTONE.defaultBlockState());}
            // Stone at y 6 leaves two blocks of headroom, and this must also reject the plan.
            stripe(H,6,Blocks.STONE.defaultBlockState());H.assertTrue(eastPlan(d).plan()==null,"Intermediate low ceiling rejects full wing envelope");stripe(H,6,Blocks.AIR.defaultBlockState());
            // A second duck at x 15.5 blocks the route. Once it is discarded, the same plan must
            // succeed again.
            FriendlyAnimal crowd=duck(H,false,15.5,12.5);H.assertTrue(eastPlan(d).plan()==null,"Living body blocks preflight corridor");crowd.discard();H.assertTrue(eastPlan(d).plan()!=null,"Clear corridor restored without mutation of bird bounds");
            // The target is a million blocks east, which lies in an unloaded area, and safety must
            // report that it is unavailable.
            H.assertTrue(!new DuckFlightSafety(d,d.blockPosition().offset(1_000_000,0,0)).available(),"Unloaded hard-box fails before any block query");
            H.succeed();
        });
    }
    /**
     * Stone at y 6 over the whole interior limits headroom to two blocks. By tick 120 the duck
     * must not have launched but must still have moved more than one block.
     */
    private static void roofFallback(GameTestHelper H){pen(H);FriendlyAnimal d=duck(H,false,12.5,12.5);Vec3[] start={null};for(int x=1;x<24;x++)for(int z=1;z<24;z++)H.setBlock(new BlockPos(x,6,z),Blocks.STONE);H.runAtTickTime(70,()->{start[0]=d.position();hit(H,d);});H.runAtTickTime(120,()->{H.assertTrue(d.duckFlight().view().launches()==0,"Roof vetoes flight");H.assertTrue(d.position().subtract(start[0]).horizontalDistance()>1,"Rejected flight immediately retains ordinary ground escape");bounded(H,d);H.succeed();});}
    /**
     * Once the duck has been powered for three ticks while airborne, a NoAI pig is placed 4 blocks
     * south with the duck's velocity, and then the duck's AI is disabled. On later ticks the early
     * return skips the trigger and instead compares the duck with the pig for position, velocity
     * and cleared flight state. At tick 85 AI is restored and the pig is removed; by tick 105 the
     * duck must be grounded, still on one launch and with its powered count unchanged.
     */
    private static void noAi(GameTestHelper H){pen(H);FriendlyAnimal d=duck(H,false,12.5,12.5);Mob[]control={null};Vec3[]frozenDuck={null};Vec3[]frozenControl={null};int[]poweredAtDisable={0};H.runAtTickTime(70,()->hit(H,d));for(int t=71;t<=84;t++)H.runAtTickTime(t,()->{if(control[0]!=null){H.assertTrue(d.isNoAi()&&control[0].isNoAi(),"Both subjects actually have vanilla NoAI enabled");H.assertTrue(d.position().equals(frozenDuck[0])&&control[0].position().equals(frozenControl[0]),"Disabled flight subject and vanilla control both retain the inherited position freeze");H.assertTrue(d.getDeltaMovement().equals(control[0].getDeltaMovement()),"NoAI flight cancellation preserves the exact inherited vanilla velocity behavior");H.assertFalse(d.getDuckFlightState().present(),"NoAI immediately clears flight metadata without GoalSelector");H.assertTrue(!d.duckFlight().view().active()&&d.duckFlight().view().poweredTicks()==poweredAtDisable[0],"NoAI immediately ends the owned plan and all powered ticks");return;}DuckFlightController.View v=d.duckFlight().view();if(v.active()&&v.poweredTicks()>=3){H.assertFalse(d.onGround(),"NoAI interruption occurs during actual flight");poweredAtDisable[0]=v.poweredTicks();frozenDuck[0]=d.position();Pig pig=EntityTypes.PIG.create(H.getLevel(),EntitySpawnReason.COMMAND);H.assertTrue(pig!=null,"Independent vanilla movement control constructs");pig.setPos(d.position().add(0,0,4));pig.setDeltaMovement(d.getDeltaMovement());pig.setNoAi(true);H.assertTrue(H.getLevel().addFreshEntity(pig),"Vanilla control is admitted normally");control[0]=pig;frozenControl[0]=pig.position();d.setNoAi(true);}});H.runAtTickTime(85,()->{H.assertTrue(control[0]!=null&&!d.onGround(),"Actual disabled interval was observed before restoring AI");d.setNoAi(false);control[0].discard();});H.runAtTickTime(105,()->{bounded(H,d);H.assertTrue(!d.isNoAi()&&d.onGround(),"Ordinary gravity returns interrupted bird to support after AI resumes");H.assertFalse(d.getDuckFlightState().present(),"AI resume never replays the old flight presentation");H.assertTrue(d.duckFlight().view().launches()==1&&d.duckFlight().view().poweredTicks()==poweredAtDisable[0],"AI resume never restores old flight thrust or renews its episode");LOGGER.info("DUCK_FLIGHT_NOAI vanillaControlFreeze=true resumedAt=85 supportedAt=105 poweredTicks={}",poweredAtDisable[0]);H.succeed();});}
    /**
     * Kind selects the interruption: young spawns a baby 3 blocks south, replacement starts a
     * ground path 2 blocks west, and any other value builds a wall ahead. The done flag makes sure
     * the interruption fires only once.
     */
    private static void interruption(GameTestHelper H,String kind){pen(H);FriendlyAnimal d=duck(H,false,12.5,12.5);boolean[]done={false};int[]power={0};Object[]path={null};
        // For the wall, the code takes the block 1.2 blocks ahead along the current velocity and
        // places a three-high stone column from floor level. It uses level coordinates and flag 3,
        // which is a block update plus a client notice.
        H.runAtTickTime(70,()->hit(H,d));for(int t=71;t<=95;t++)H.runAtTickTime(t,()->{DuckFlightController.View v=d.duckFlight().view();bounded(H,d);if(!done[0]&&v.active()&&v.poweredTicks()>=3){done[0]=true;power[0]=v.poweredTicks();if(kind.equals("young")){Vec3 rel=d.position().subtract(H.absoluteVec(Vec3.ZERO));duck(H,true,rel.x,rel.z+3);}else if(kind.equals("noai")){d.setNoAi(true);}else if(kind.equals("replacement")){Vec3 to=d.position().add(-2,0,0);H.assertTrue(d.getNavigation().moveTo(to.x,H.absoluteVec(new Vec3(0,4,0)).y,to.z,1),"Real ordinary replacement route is accepted");path[0]=d.getNavigation().getPath();}else{Vec3 v0=d.getDeltaMovement();BlockPos ahead=BlockPos.containing(d.position().add(v0.normalize().scale(1.2)));int low=H.absolutePos(new BlockPos(0,4,0)).getY();for(int y=low;y<=low+2;y++)H.getLevel().setBlock(new BlockPos(ahead.getX(),y,ahead.getZ()),Blocks.STONE.defaultBlockState(),3);}}});
        // For replacement, the navigation path must be the same object stored at interruption;
        // only the other kinds are required to be on the ground.
        H.runAtTickTime(105,()->{H.assertTrue(done[0],"Interruption occurred during actual flight");H.assertTrue(d.duckFlight().view().poweredTicks()==power[0],"No thrust after interruption: "+d.duckFlight().view());H.assertFalse(d.getDuckFlightState().present(),"Interrupted transient flight cleared");if(kind.equals("replacement"))H.assertTrue(d.getNavigation().getPath()==path[0],"Old flight never stops replacement navigation");if(!kind.equals("replacement"))H.assertTrue(d.onGround(),"Ordinary gravity returns interrupted bird to support");H.succeed();});}
    /**
     * Two phases share one pen: first an age change in flight, then a fresh adult that mounts a
     * pig in flight.
     */
    private static void ageAndPassenger(GameTestHelper H){pen(H);FriendlyAnimal d=duck(H,false,12.5,12.5);boolean[]aged={false};FriendlyAnimal[]p={null};boolean[]mounted={false};int[]power={0};
        H.runAtTickTime(70,()->hit(H,d));for(int t=71;t<=90;t++)H.runAtTickTime(t,()->{if(!aged[0]&&d.duckFlight().view().poweredTicks()>=3){aged[0]=true;d.setBaby(true);}});
        // The baby is discarded and a new adult is spawned at the same spot for the passenger
        // phase.
        H.runAtTickTime(105,()->{H.assertTrue(aged[0]&&d.isBaby()&&!d.getDuckFlightState().present()&&!d.duckFlight().view().active(),"Actual age transition clears both server power and metadata");H.assertTrue(d.onGround(),"Grown-down bird falls normally");d.discard();p[0]=duck(H,false,12.5,12.5);});
        // The carrier is a NoAI pig placed at floor height 2 blocks south. The powered count is
        // recorded just before startRiding so tick 220 can require it to stay unchanged.
        H.runAtTickTime(175,()->hit(H,p[0]));for(int t=176;t<=200;t++)H.runAtTickTime(t,()->{FriendlyAnimal adult=p[0];DuckFlightController.View v=adult.duckFlight().view();if(!mounted[0]&&v.active()&&v.poweredTicks()>=3){H.assertTrue(!adult.isBaby()&&!adult.onGround(),"Passenger fixture starts with a genuinely flying adult");Pig carrier=EntityTypes.PIG.create(H.getLevel(),EntitySpawnReason.COMMAND);H.assertTrue(carrier!=null,"Actual carrier constructs");carrier.setPos(adult.getX(),H.absoluteVec(new Vec3(0,4,0)).y,adult.getZ()+2);carrier.setNoAi(true);H.getLevel().addFreshEntity(carrier);power[0]=v.poweredTicks();H.assertTrue(adult.startRiding(carrier,true,false),"Actual adult passenger lifecycle established during flight");mounted[0]=true;}});
        H.runAtTickTime(220,()->{H.assertTrue(mounted[0]&&p[0].isPassenger()&&!p[0].isBaby(),"Independent adult passenger branch exercised");H.assertFalse(p[0].getDuckFlightState().present(),"Passenger metadata clears even when normal goal ticking is skipped");H.assertTrue(!p[0].duckFlight().view().active()&&p[0].duckFlight().view().poweredTicks()==power[0],"Adult passenger immediately loses all further thrust");H.succeed();});}
    /**
     * Serializes without the type id using a registry-aware output, and fails if the problem
     * collector reports anything.
     */
    private static CompoundTag save(GameTestHelper H, FriendlyAnimal d){ProblemReporter.Collector r=new ProblemReporter.Collector();TagValueOutput out=TagValueOutput.createWithContext(r,H.getLevel().registryAccess());d.saveWithoutId(out);H.assertTrue(r.isEmpty(),"Real flight entity serializes cleanly");return out.buildResult();}
    /**
     * Mid-flight, the duck is saved and removed as unloaded to its chunk, then a new duck is
     * created with the LOAD reason and loaded from the tag. That copy is built directly, so it has
     * neither the extra goal nor the restCooldown value that duck() sets.
     */
    private static void restore(GameTestHelper H){pen(H);FriendlyAnimal d=duck(H,false,12.5,12.5);FriendlyAnimal[] loaded={null};H.runAtTickTime(70,()->hit(H,d));for(int t=71;t<=90;t++)H.runAtTickTime(t,()->{if(loaded[0]==null&&d.duckFlight().view().poweredTicks()>=3){CompoundTag tag=save(H,d);d.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);H.assertFalse(d.getDuckFlightState().present(),"Removal immediately clears transient presentation");FriendlyAnimal restored=AnimalSpecies.DUCK.entityType().create(H.getLevel(),EntitySpawnReason.LOAD);ProblemReporter.Collector r=new ProblemReporter.Collector();restored.load(TagValueInput.create(r,H.getLevel().registryAccess(),tag));H.assertTrue(r.isEmpty(),"Actual vanilla entity load succeeds");H.getLevel().addFreshEntity(restored);loaded[0]=restored;H.assertFalse(restored.getDuckFlightState().present(),"Loaded in-air entity has no saved flight state");}});
        // At tick 130 the loaded duck must be grounded with no launches, and it is hit. Twenty
        // ticks later it must still show zero launches.
        H.runAtTickTime(130,()->{H.assertTrue(loaded[0]!=null&&loaded[0].onGround(),"Loaded entity descends through ordinary gravity");H.assertTrue(loaded[0].duckFlight().view().launches()==0,"No replay or resumed thrust after load");hit(H,loaded[0]);});H.runAtTickTime(150,()->{H.assertTrue(loaded[0].duckFlight().view().launches()==0,"Conservative two-hundred-active-tick restore cooldown");H.succeed();});}
}
