/*
 * Game tests that check a duck vertical-velocity controller, reached only by reflection, against
 * real water, lava and pathfinding. When the friendlyanimals.gametests system property is true,
 * register adds ten tests: five scenarios, each run once for an adult and once for a duckling, all
 * on the duck_surface_test_pen structure. Each scenario rebuilds a walled pool with pool and
 * spawns live ducks with spawn. It then either calls the controller's apply directly, or runs
 * paired travel: the duck's own travel on one fresh duck and Animal's inherited travel on an
 * identical one, compared by snapshot. The reflective handles are resolved during static
 * initialization, so a missing target member makes the class fail to initialize before any test is
 * registered.
 */
package net.jallaro.friendlyanimals.testing;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Real-fluid callable-guard matrix for the duck surface buoyancy controller. */
public final class DuckSurfaceGuardGameTests {
	private static final Logger LOGGER =
		LoggerFactory.getLogger(DuckSurfaceGuardGameTests.class);
	/**
	 * Loaded by Class.forName in method; the tests never link against this class directly, so only
	 * the named members must exist.
	 */
	private static final String CONTROLLER =
		"net.jallaro.friendlyanimals.entity.DuckSurfaceBuoyancy";
	/**
	 * invoke passes a null receiver, so apply and isLeavingForDryBank must be static; apply
	 * mutates the duck's velocity in place.
	 */
	private static final Method APPLY =
		method("apply", FriendlyAnimal.class);
	/**
	 * Takes the duck and the absolute Y of the water surface, as computed by pool or surface, and
	 * returns whether the duck counts as leaving for a bank.
	 */
	private static final Method LEAVING =
		method("isLeavingForDryBank", FriendlyAnimal.class, double.class);
	/**
	 * Looked up only on Entity itself (getDeclaredMethod does not search supertypes). It is called
	 * right after a duck is placed or mounted, so that the wet() assertions see the fluid state at
	 * its new spot.
	 */
	private static final Method REFRESH_FLUID =
		entityMethod("updateFluidInteraction");
	/**
	 * Read through panic(d) to ask whether the duck's own PanicGoal is running, one of the urgent
	 * guards the controller must respect.
	 */
	private static final Field PANIC = panicField();
	/**
	 * A findSpecial handle with FriendlyAnimal as special caller binds Animal.travel
	 * non-virtually, so FriendlyAnimal's override is skipped. That gives the baseline every paired
	 * comparison is measured against.
	 */
	private static final MethodHandle INHERITED_TRAVEL =
		inheritedTravel();

	/**
	 * Only handed to the event bus inside register, so without the system property no test
	 * functions exist.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
		DeferredRegister.create(BuiltInRegistries.TEST_FUNCTION, "friendlyanimals");

	/**
	 * Order matters: register pairs CASES.get(i) with the holder it added at index i.
	 */
	private static final List<TestCase> CASES = cases();

	private DuckSurfaceGuardGameTests() {
	}

	/**
	 * Builds each scenario for both ages, named e.g. duck_guard_path_adult and
	 * duck_guard_path_duckling. Four scenarios get an 80-tick limit; natural_bank gets 1120
	 * because it schedules work up to tick 1021.
	 */
	private static List<TestCase> cases() {
		ArrayList<TestCase> result = new ArrayList<>();
		for (boolean baby : new boolean[] { false, true }) {
			String age = baby ? "duckling" : "adult";
			result.add(new TestCase("duck_guard_caller_" + age, h -> callerGuards(h, baby), 80));
			result.add(new TestCase("duck_guard_real_fluid_" + age, h -> fluidGuards(h, baby), 80));
			result.add(new TestCase("duck_guard_y_only_" + age, h -> unchangedMechanics(h, baby), 80));
			result.add(new TestCase("duck_guard_path_" + age, h -> pathGuards(h, baby), 80));
			result.add(new TestCase("duck_guard_natural_bank_" + age, h -> naturalBank(h, baby), 1120));
		}
		return List.copyOf(result);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("friendlyanimals", path);
	}

	/**
	 * Boolean.getBoolean is true only when the property's value equals "true", ignoring case.
	 * Functions are registered first and the listener later reads their ids and keys, so FUNCTIONS
	 * must be attached to the bus before RegisterGameTestsEvent fires.
	 */
	public static void register(IEventBus bus) {
		if (!Boolean.getBoolean("friendlyanimals.gametests")) {
			return;
		}
		ArrayList<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> registered =
			new ArrayList<>();
		for (TestCase test : CASES) {
			registered.add(FUNCTIONS.register(test.name(), () -> test.run()));
		}
		FUNCTIONS.register(bus);
		// For each case this adds a dedicated environment built from an AllOf with no entries. It
		// also adds a test instance using the shared pen structure, the case's tick limit, zero
		// setup ticks and the required flag set.
		bus.addListener((RegisterGameTestsEvent event) -> {
			for (int i = 0; i < CASES.size(); i++) {
				TestCase test = CASES.get(i);
				var function = registered.get(i);
				var env = event.registerEnvironment(
					id(test.name() + "_environment"),
					new TestEnvironmentDefinition.AllOf());
				event.registerTest(
					function.getId(),
					new FunctionGameTestInstance(
						function.getKey(),
						new TestData<>(env, id("duck_surface_test_pen"), test.ticks(), 0, true)
					)
				);
			}
		});
	}

	/**
	 * Resolves a declared, possibly private, controller method and opens it for reflection. Any
	 * lookup failure becomes an IllegalStateException, which during static initialization surfaces
	 * as a class initialization error.
	 */
	private static Method method(String name, Class<?>... parameters) {
		try {
			Class<?> type = Class.forName(CONTROLLER);
			Method m = type.getDeclaredMethod(name, parameters);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * InvocationTargetException is a ReflectiveOperationException, so an exception thrown inside
	 * the controller is also wrapped here and fails the test.
	 */
	private static Object invoke(Method method, Object... args) {
		try {
			return method.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Actual controller invocation failed", e);
		}
	}

	/**
	 * Unboxes the Boolean returned by isLeavingForDryBank.
	 */
	private static boolean leaving(FriendlyAnimal d, double surface) {
		return (boolean) invoke(LEAVING, d, surface);
	}

	private static Method entityMethod(String name) {
		try {
			Method m = Entity.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field panicField() {
		try {
			Field f = FriendlyAnimal.class.getDeclaredField("panicGoal");
			f.setAccessible(true);
			return f;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static PanicGoal panic(FriendlyAnimal d) {
		try {
			return (PanicGoal) PANIC.get(d);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void refreshRealFluid(FriendlyAnimal d) {
		try {
			REFRESH_FLUID.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static MethodHandle inheritedTravel() {
		try {
			return MethodHandles.privateLookupIn(FriendlyAnimal.class, MethodHandles.lookup())
				.findSpecial(Animal.class, "travel",
					MethodType.methodType(void.class, Vec3.class), FriendlyAnimal.class);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * invokeExact demands the exact (FriendlyAnimal, Vec3)void type, so callers must pass a
	 * variable typed FriendlyAnimal and discard the result. It declares Throwable, hence the broad
	 * catch.
	 */
	private static void vanillaTravel(FriendlyAnimal d, Vec3 input) {
		try {
			INHERITED_TRAVEL.invokeExact(d, input);
		} catch (Throwable e) {
			throw new IllegalStateException("Inherited travel invocation failed", e);
		}
	}

	/**
	 * Test-side version of the local-source rule, used for logging and to pick eligible ticks. It
	 * starts at the duck's block, or the one below if that is dry, and climbs at most three more
	 * water blocks to the column top. The top must be a source with air above, and immersion must
	 * lie in [-0.08, 0.4] for ducklings or [-0.08, 0.75] for adults. Example: a source with air
	 * above reports height about 0.889, so an adult placed 0.28 below that surface has immersion
	 * 0.28 and passes.
	 */
	private static boolean sourceInRange(FriendlyAnimal d) {
		BlockPos p = d.blockPosition();
		if (!d.level().getFluidState(p).is(FluidTags.WATER)) {
			p = p.below();
		}
		if (!d.level().getFluidState(p).is(FluidTags.WATER)) {
			return false;
		}
		for (int i = 0; i < 3 && d.level().getFluidState(p.above()).is(FluidTags.WATER); i++) {
			p = p.above();
		}
		FluidState fluid = d.level().getFluidState(p);
		double immersion = p.getY() + fluid.getHeight(d.level(), p) - d.getY();
		return fluid.isSource()
			&& d.level().getBlockState(p.above()).isAir()
			&& immersion >= -0.08
			&& immersion <= (d.isBaby() ? 0.4 : 0.75);
	}

	/**
	 * Clears a 9 by 9 pen: sandstone floor at y 0, rim walls from y 1 to 11, and interior water at
	 * y 1 and 2 with air above. Calling it again resets every earlier edit.
	 */
	private static double pool(GameTestHelper h, boolean bank) {
		for (int x = 0; x <= 8; x++) {
			for (int z = 0; z <= 8; z++) {
				h.setBlock(new BlockPos(x, 0, z), Blocks.SMOOTH_SANDSTONE);
				boolean edge = x == 0 || x == 8 || z == 0 || z == 8;
				for (int y = 1; y <= 11; y++) {
					h.setBlock(new BlockPos(x, y, z),
						edge ? Blocks.SMOOTH_SANDSTONE : (y <= 2 ? Blocks.WATER : Blocks.AIR));
				}
			}
		}
		// The bank variant adds an underwater step at x 4 and makes x 5 to 8, z 1 to 7 solid up to
		// y 2. That opens the east rim above it, leaving a dry walkable top at relative y 3.
		if (bank) {
			for (int z = 1; z <= 7; z++) {
				h.setBlock(new BlockPos(4, 1, z), Blocks.SMOOTH_SANDSTONE);
				for (int x = 5; x <= 8; x++) {
					for (int y = 1; y <= 11; y++) {
						h.setBlock(new BlockPos(x, y, z), y <= 2 ? Blocks.SMOOTH_SANDSTONE : Blocks.AIR);
					}
				}
			}
		}
		// The reference surface is always measured at interior column (2, 2, 4), which neither
		// variant alters.
		return surface(h, new BlockPos(2, 2, 4));
	}

	/**
	 * Returns the absolute Y of the water top in that block: block Y plus the fluid's reported
	 * height. The check fails the test if the block holds no water.
	 */
	private static double surface(GameTestHelper h, BlockPos rel) {
		BlockPos p = h.absolutePos(rel);
		FluidState fluid = h.getLevel().getFluidState(p);
		h.assertTrue(fluid.is(FluidTags.WATER), "Fixture contains actual water at " + rel);
		return p.getY() + fluid.getHeight(h.getLevel(), p);
	}

	/**
	 * X and Z are pen-relative but Y is absolute, because callers derive Y from absolute surface
	 * heights. An age of -24000 makes a duckling. The fixed nonzero velocity, including upward
	 * 0.19, gives the controller something to clamp.
	 */
	private static FriendlyAnimal spawn(GameTestHelper h, boolean baby, double relX, double absoluteY, double relZ) {
		FriendlyAnimal d = new FriendlyAnimal(FriendlyAnimals.DUCK.get(), h.getLevel(), AnimalSpecies.DUCK);
		d.setAge(baby ? -24000 : 0);
		Vec3 p = h.absoluteVec(new Vec3(relX, 0.0, relZ));
		d.setPos(p.x, absoluteY, p.z);
		h.assertTrue(h.getLevel().addFreshEntity(d), "Probe uses actual registered duck type on the server");
		refreshRealFluid(d);
		d.getNavigation().stop();
		d.setDeltaMovement(0.073, 0.19, -0.041);
		h.assertFalse(d.isNoAi(), "Ordinary AI is enabled unless the case explicitly disables it");
		return d;
	}

	private static FriendlyAnimal surfaceDuck(GameTestHelper h, boolean baby, double surface) {
		// Depths of 0.14 for ducklings and 0.28 for adults sit inside each age's immersion window
		// in sourceInRange, so this is the default eligible position.
		FriendlyAnimal d = spawn(h, baby, 3.5, surface - (baby ? 0.14 : 0.28), 4.5);
		wet(h, d);
		return d;
	}

	private static void wet(GameTestHelper h, FriendlyAnimal d) {
		h.assertTrue(d.isInWater() && d.getFluidHeight(FluidTags.WATER) > 0.0,
			"Minecraft senses actual water, with positive measured immersion");
	}

	/**
	 * Calls apply directly and checks that only vertical velocity may change, with X and Z
	 * compared with ==. With expected 0 the whole velocity must be unchanged. Any other value only
	 * checks that Y ends within 0.022 for ducklings or 0.040 for adults, so a starting Y of 0.19
	 * must actually be clamped. Passing direct as false is rejected outright.
	 */
	private static void assertDirectController(
		GameTestHelper h,
		String label,
		FriendlyAnimal d,
		boolean direct,
		int expected
	) {
		if (!direct) {
			throw new IllegalArgumentException("Use paired travel for caller-state coverage");
		}
		Snapshot before = new Snapshot(d);
		Vec3 motion = d.getDeltaMovement();
		invoke(APPLY, d);
		h.assertTrue(new Snapshot(d).equals(before), label + " preserves non-velocity state");
		h.assertTrue(motion.x == d.getDeltaMovement().x
			&& motion.z == d.getDeltaMovement().z, label + " preserves X/Z");
		if (expected == 0) {
			h.assertTrue(motion.equals(d.getDeltaMovement()),
				label + " actual controller leaves all velocity unchanged");
		} else {
			h.assertTrue(Math.abs(d.getDeltaMovement().y) <= (d.isBaby() ? 0.022 : 0.040),
				label + " actual controller clamps to its age cap");
		}
		LOGGER.info("DUCK_GUARD age={} case={} route=direct_controller expectedEffect={} before={} after={}",
			d.isBaby() ? "duckling" : "adult", label, expected, motion, d.getDeltaMovement());
	}

	/**
	 * Record equality compares both the Snapshot and the velocity by value; the paired tests rely
	 * on this.
	 */
	private record TravelResult(Snapshot state, Vec3 motion) {
	}

	/**
	 * Applies one caller-side guard to a freshly spawned duck and asserts it is active. Only the
	 * passenger case returns an entity, the vehicle, so the caller can discard it. Panic cannot be
	 * set up synchronously and is rejected here, being handled by pairedPanicTravel.
	 */
	private static Entity prepareState(GameTestHelper h, FriendlyAnimal d, String state) {
		switch (state) {
			case "normal", "dry_land", "locality" -> {
			}
			case "no_ai" -> {
				d.setNoAi(true);
				h.assertTrue(d.isNoAi(), "NoAI state is live");
			}
			case "no_gravity" -> {
				d.setNoGravity(true);
				h.assertTrue(d.isNoGravity(), "NoGravity state is live");
			}
			case "dead" -> {
				d.setHealth(0.0F);
				h.assertFalse(d.isAlive(), "Dead state is live");
			}
			case "hurt" -> {
				h.assertTrue(d.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 0.5F),
					"Real damage is accepted");
				h.assertTrue(d.hurtTime > 0, "Real hurt timer is active");
			}
			case "fire" -> {
				d.setRemainingFireTicks(60);
				h.assertTrue(d.isOnFire(), "Fire flag is active at travel call");
			}
			case "panic" -> throw new IllegalArgumentException(
				"Panic uses the real-event asynchronous pairing");
			// Mounting can move the duck to the vehicle's seat, so fluid state is refreshed and
			// wetness asserted again.
			case "passenger" -> {
				ArmorStand vehicle = EntityTypes.ARMOR_STAND.create(h.getLevel(), EntitySpawnReason.COMMAND);
				h.assertTrue(vehicle != null, "Passenger vehicle exists");
				vehicle.setPos(d.position());
				h.assertTrue(h.getLevel().addFreshEntity(vehicle), "Vehicle added to server");
				h.assertTrue(d.startRiding(vehicle, true, false), "Riding succeeds");
				refreshRealFluid(d);
				wet(h, d);
				h.assertTrue(d.isPassenger(), "Passenger state is live");
				return vehicle;
			}
			case "lava" -> {
				// Runs the ordinary base tick so the lava state is live before travel.
				d.baseTick();
				refreshRealFluid(d);
			}
			default -> throw new IllegalStateException(state);
		}
		return null;
	}

	/**
	 * Runs the same setup twice on separate fresh ducks: mode 0 calls the duck's own travel and
	 * mode 1 the inherited travel. Each duck and any vehicle is discarded before the next spawn,
	 * so the two runs never touch each other. Rotation is zeroed so the same input vector moves
	 * both ducks the same way.
	 */
	private static void pairedTravel(
		GameTestHelper h,
		boolean baby,
		double x,
		double y,
		String state,
		boolean expectEffect
	) {
		TravelResult[] result = new TravelResult[2];
		for (int mode = 0; mode < 2; mode++) {
			FriendlyAnimal d = spawn(h, baby, x, y, 4.5);
			d.setYRot(0.0F);
			d.setXRot(0.0F);
			d.yHeadRot = 0.0F;
			d.yBodyRot = 0.0F;
			Entity vehicle = prepareState(h, d, state);
			if (state.equals("dry_land")) {
				h.assertFalse(d.isInWater(), "Dry test is actually dry");
			} else if (state.equals("lava")) {
				h.assertTrue(d.isInLava(), "Lava test is actual lava");
			} else {
				wet(h, d);
			}
			// Reset after prepareState because guards such as hurt or the lava base tick can
			// change velocity, and both modes must start from identical motion.
			d.setDeltaMovement(0.073, 0.19, -0.041);
			Vec3 input = new Vec3(0.2, 0.0, -0.1);
			// Computed for the log line only; the expected outcome comes from expectEffect.
			boolean urgent = d.isOnFire() || d.isInLava() || d.hurtTime > 0 || panic(d).isRunning();
			LOGGER.info("DUCK_GUARD_PREDICATES baby={} case={} inherited={} inWater={} waterHeight={} inLava={} lavaHeight={} onFire={} hurtTime={} panic={} urgent={} noAi={} noGravity={} passenger={} alive={} localSource={}",
				baby, state, mode == 1, d.isInWater(), d.getFluidHeight(FluidTags.WATER),
				d.isInLava(), d.getFluidHeight(FluidTags.LAVA), d.isOnFire(), d.hurtTime,
				panic(d).isRunning(), urgent, d.isNoAi(), d.isNoGravity(), d.isPassenger(),
				d.isAlive(), sourceInRange(d));
			if (mode == 0) {
				d.travel(input);
			} else {
				vanillaTravel(d, input);
			}
			result[mode] = new TravelResult(new Snapshot(d), d.getDeltaMovement());
			d.stopRiding();
			d.discard();
			if (vehicle != null) {
				vehicle.discard();
			}
		}
		LOGGER.info("DUCK_GUARD age={} case={} route=paired_real_travel expectedEffect={} actual={} inherited={}",
			baby ? "duckling" : "adult", state, expectEffect, result[0], result[1]);
		// A positive result must differ from the inherited run only vertically: horizontal
		// velocity and horizontal position stay identical. A negative result must match the
		// inherited run exactly.
		if (expectEffect) {
			h.assertFalse(result[0].equals(result[1]),
				"Positive control proves real travel actually applies the duck controller");
			h.assertTrue(result[0].motion.y != result[1].motion.y,
				"Positive effect is specifically vertical");
			h.assertTrue(result[0].motion.x == result[1].motion.x
				&& result[0].motion.z == result[1].motion.z,
				"Positive source travel preserves inherited horizontal velocity");
			h.assertTrue(result[0].state.position.x == result[1].state.position.x
				&& result[0].state.position.z == result[1].state.position.z,
				"Positive source travel preserves inherited horizontal displacement");
		} else {
			h.assertTrue(result[0].equals(result[1]),
				state + " real caller matches exact inherited travel, including motion/position/collision and attributes");
		}
	}

	/**
	 * Baseline showing the controller does engage at normal surface depth. It runs before and
	 * after the guard cases, so those cases cannot pass merely because the controller never acts.
	 */
	private static void positive(GameTestHelper h, boolean baby, double surface) {
		pairedTravel(h, baby, 3.5, surface - (baby ? 0.14 : 0.28), "normal", true);
	}

	/**
	 * Produces no success by itself: the test passes only when the asynchronous panic comparison
	 * at the end calls succeed.
	 */
	private static void callerGuards(GameTestHelper h, boolean baby) {
		double water = pool(h, false);
		positive(h, baby, water);
		for (String state : List.of("no_ai", "no_gravity", "dead", "hurt", "fire", "passenger")) {
			pairedTravel(h, baby, 3.5, water - (baby ? 0.14 : 0.28), state, false);
		}
		// Filling both water blocks of column (3, 4) leaves solid ground, so a duck with feet at
		// relative y 3 stands on it dry.
		h.setBlock(new BlockPos(3, 2, 4), Blocks.SMOOTH_SANDSTONE);
		h.setBlock(new BlockPos(3, 1, 4), Blocks.SMOOTH_SANDSTONE);
		pairedTravel(h, baby, 3.5, h.absolutePos(new BlockPos(3, 3, 4)).getY(), "dry_land", false);
		// Encases a 3 by 3 by 3 block in sandstone before placing one lava block with air above,
		// so the lava cannot spread during the test. Its top is block Y plus 8/9, the height a
		// source with air above reports.
		for (int x = 2; x <= 4; x++) {
			for (int z = 3; z <= 5; z++) {
				for (int y = 1; y <= 3; y++) {
					h.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
				}
			}
		}
		h.setBlock(new BlockPos(3, 2, 4), Blocks.LAVA);
		h.setBlock(new BlockPos(3, 3, 4), Blocks.AIR);
		double lavaTop = h.absolutePos(new BlockPos(3, 2, 4)).getY() + 0.8888888888888888;
		pairedTravel(h, baby, 3.5, lavaTop - (baby ? 0.14 : 0.28), "lava", false);
		double restoredWater = pool(h, false);
		positive(h, baby, restoredWater);
		pairedPanicTravel(h, baby, restoredWater);
	}

	/**
	 * Everything travel could read on a duck, captured so the rebuilt comparator in the panic case
	 * can be shown equal to the original before both travel calls.
	 */
	private record PanicTravelInputs(
		Snapshot state,
		Vec3 motion,
		float speed,
		float yaw,
		float pitch,
		boolean ground,
		boolean water,
		boolean lava,
		boolean swimming,
		boolean sprinting,
		boolean flying,
		boolean noAi,
		boolean noGravity,
		boolean passenger,
		boolean alive,
		boolean verticalBelow,
		boolean minorHorizontal,
		double waterHeight,
		double lavaHeight,
		double waterEfficiency,
		double stepHeight,
		Pose pose
	) {
		PanicTravelInputs(FriendlyAnimal d) {
			this(new Snapshot(d), d.getDeltaMovement(), d.getSpeed(), d.getYRot(), d.getXRot(),
				d.onGround(), d.isInWater(), d.isInLava(), d.isSwimming(), d.isSprinting(),
				d.isFallFlying(), d.isNoAi(), d.isNoGravity(), d.isPassenger(), d.isAlive(),
				d.verticalCollisionBelow, d.minorHorizontalCollision,
				d.getFluidHeight(FluidTags.WATER), d.getFluidHeight(FluidTags.LAVA),
				d.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY),
				d.getAttributeValue(Attributes.STEP_HEIGHT), d.getPose());
		}
	}

	/**
	 * Two panicking ducks in identical states cannot be spawned, so this uses one real duck,
	 * damaged on a dry shelf at x 1 to 4 with water remaining at x 5 to 7. On the first tick the
	 * duck panics in water with an expired hurt timer, it runs its own travel. The duck is then
	 * discarded and rebuilt from a save taken just before, and the rebuilt copy runs inherited
	 * travel. The random seed is fixed so panic movement repeats from run to run.
	 */
	private static void pairedPanicTravel(GameTestHelper h, boolean baby, double water) {
		for (int x = 1; x <= 4; x++) {
			for (int z = 1; z <= 7; z++) {
				for (int y = 1; y <= 2; y++) {
					h.setBlock(new BlockPos(x, y, z), Blocks.SMOOTH_SANDSTONE);
				}
			}
		}
		FriendlyAnimal d = spawn(h, baby, 2.5, h.absolutePos(new BlockPos(2, 3, 4)).getY(), 4.5);
		d.setDeltaMovement(Vec3.ZERO);
		d.getRandom().setSeed(4815162342L);
		d.setYRot(0.0F);
		d.setXRot(0.0F);
		d.yHeadRot = 0.0F;
		d.yBodyRot = 0.0F;
		boolean[] finished = { false };
		// Damage is applied two ticks after spawn, from a magic source set 8 blocks toward
		// negative X, and must count as a panic cause.
		h.runAfterDelay(2L, () -> {
			h.assertTrue(h.getLevel().getEntities().get(d.getUUID()) == d,
				"Panic subject is the actual admitted server object");
			DamageSource source = new DamageSource(
				d.damageSources().magic().typeHolder(),
				d.position().add(-8.0, 0.0, 0.0));
			h.assertFalse(d.isInWater(), "Real damage begins on the dry shelf before ordinary navigation enters water");
			h.assertTrue(source.is(DamageTypeTags.PANIC_CAUSES),
				"Real trigger belongs to panic causes");
			h.assertTrue(d.hurtServer(h.getLevel(), source, 0.5F),
				"Panic fixture receives actual accepted damage");
		});
		// Schedules 68 checks, delays 3 to 70. The finished flag makes only the first qualifying
		// tick compare; the check at tick 75 fails the test if none qualified.
		for (int delay = 3; delay <= 70; delay++) {
			h.runAfterDelay(delay, () -> {
				// Waiting for hurtTime to return to 0 keeps the hurt guard out, so panic is the
				// only guard active.
				if (!finished[0] && d.hurtTime == 0 && panic(d).isRunning()
					&& d.isInWater() && sourceInRange(d)) {
					h.assertTrue(panic(d).isRunning(), "Actual PanicGoal is running");
					h.assertTrue(d.hurtTime == 0 && !d.isOnFire(),
						"Panic cannot pass through another urgent guard");
					h.assertFalse(d.isInLava() || d.isNoAi() || d.isNoGravity() || d.isPassenger(),
						"Panic is the sole active caller exclusion");
					refreshRealFluid(d);
					wet(h, d);
					h.assertTrue(d.getActiveEffects().isEmpty()
						&& !d.isFallFlying() && !d.isSprinting(),
						"Water comparator has no effect, flying or sprinting branch confounder");
					d.setDeltaMovement(0.073, 0.19, -0.041);
					PanicTravelInputs initial = new PanicTravelInputs(d);
					float speed = d.getSpeed();
					boolean onGround = d.onGround();
					boolean swimming = d.isSwimming();
					boolean sprinting = d.isSprinting();
					boolean horizontal = d.horizontalCollision;
					boolean vertical = d.verticalCollision;
					boolean verticalBelow = d.verticalCollisionBelow;
					boolean minorHorizontal = d.minorHorizontalCollision;
					ProblemReporter.Collector errors = new ProblemReporter.Collector();
					TagValueOutput output = TagValueOutput.createWithContext(errors, h.getLevel().registryAccess());
					// The saved tag carries the physical state into the comparator; any reporter
					// problem fails the test.
					d.saveWithoutId(output);
					h.assertTrue(errors.isEmpty(), "Inherited comparator receives a complete physical state snapshot");
					CompoundTag data = output.buildResult();
					Vec3 input = new Vec3(0.2, 0.0, -0.1);
					d.travel(input);
					TravelResult actual = new TravelResult(new Snapshot(d), d.getDeltaMovement());
					d.discard();
					FriendlyAnimal inherited = new FriendlyAnimal(FriendlyAnimals.DUCK.get(), h.getLevel(), AnimalSpecies.DUCK);
					UUID uniqueId = inherited.getUUID();
					inherited.load(TagValueInput.create(errors, h.getLevel().registryAccess(), data));
					// Loading copies the saved UUID. The comparator restores its own, so it never
					// shares a UUID with the discarded original when added to the level.
					inherited.setUUID(uniqueId);
					h.assertTrue(h.getLevel().addFreshEntity(inherited),
						"Inherited comparator is a real server duck");
					// These values are copied by hand after loading, and the equality check below
					// proves the two ducks match before travel.
					inherited.setSpeed(speed);
					inherited.setOnGround(onGround);
					inherited.setSwimming(swimming);
					inherited.setSprinting(sprinting);
					inherited.horizontalCollision = horizontal;
					inherited.verticalCollision = vertical;
					inherited.verticalCollisionBelow = verticalBelow;
					inherited.minorHorizontalCollision = minorHorizontal;
					refreshRealFluid(inherited);
					inherited.setDeltaMovement(0.073, 0.19, -0.041);
					h.assertTrue(inherited.getActiveEffects().isEmpty(),
						"Inherited water comparator has no effect branch confounder");
					h.assertTrue(errors.isEmpty(), "Inherited comparator snapshot parses without errors");
					h.assertValueEqual(initial, new PanicTravelInputs(inherited),
						"Pre-input equality covers physical snapshot, speed, heading, collision/flight/pose flags, actual fluid heights and water/step attributes");
					vanillaTravel(inherited, input);
					TravelResult vanilla = new TravelResult(new Snapshot(inherited), inherited.getDeltaMovement());
					inherited.discard();
					LOGGER.info("DUCK_GUARD age={} case=panic route=paired_real_travel expectedEffect=false actual={} inherited={}",
						baby ? "duckling" : "adult", actual, vanilla);
					h.assertTrue(actual.equals(vanilla),
						"panic real caller matches exact inherited travel, including motion/position/collision and attributes");
					finished[0] = true;
					h.succeed();
				}
			});
		}
		h.runAtTickTime(75L, () -> h.assertTrue(finished[0],
			"Genuine panic must overlap a source-water surface after natural hurtTime expiry"));
	}

	/**
	 * Each case places a duck just outside one fluid rule and expects apply to do nothing. Too
	 * deep: 0.751 or 0.401 below the surface is 0.001 past the age cap. Too tall: a water column
	 * deeper than the three-block scan. Also a covered source, flowing water, water only beside
	 * the duck's column, and a duck 0.081 above the surface, past the -0.08 lower bound.
	 */
	private static void fluidGuards(GameTestHelper h, boolean baby) {
		double water = pool(h, false);
		positive(h, baby, water);
		FriendlyAnimal deep = spawn(h, baby, 3.5, water - (baby ? 0.401 : 0.751), 4.5);
		wet(h, deep);
		assertDirectController(h, "beyond_age_depth", deep, true, 0);
		deep.discard();
		// Column (3, 4) becomes water from y 1 to 7. From block y 2 the scan stops at y 5, whose
		// block above is still water, not air.
		for (int y = 3; y <= 7; y++) {
			h.setBlock(new BlockPos(3, y, 4), Blocks.WATER);
		}
		FriendlyAnimal column = spawn(h, baby, 3.5, h.absolutePos(new BlockPos(3, 2, 4)).getY() + 0.1, 4.5);
		wet(h, column);
		assertDirectController(h, "surface_beyond_scan", column, true, 0);
		column.discard();
		water = pool(h, false);
		h.setBlock(new BlockPos(3, 3, 4), Blocks.SMOOTH_SANDSTONE);
		FriendlyAnimal covered = surfaceDuck(h, baby, surface(h, new BlockPos(3, 2, 4)));
		assertDirectController(h, "covered_source", covered, true, 0);
		covered.discard();
		water = pool(h, false);
		// Level 1 makes a non-source block whose lower reported height shifts the computed
		// surface.
		h.setBlock(new BlockPos(3, 2, 4), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1));
		BlockPos flowPos = h.absolutePos(new BlockPos(3, 2, 4));
		h.assertFalse(h.getLevel().getFluidState(flowPos).isSource(), "Flowing surface is not source water");
		FriendlyAnimal flowing = surfaceDuck(h, baby, surface(h, new BlockPos(3, 2, 4)));
		assertDirectController(h, "flowing_surface", flowing, true, 0);
		flowing.discard();
		water = pool(h, false);
		// Emptying column (3, 4) leaves the duck at x 3.02 rooted in a dry column while its box
		// still overlaps water at x below 3.
		h.setBlock(new BlockPos(3, 2, 4), Blocks.AIR);
		h.setBlock(new BlockPos(3, 1, 4), Blocks.AIR);
		FriendlyAnimal adjacent = spawn(h, baby, 3.02, water - (baby ? 0.14 : 0.28), 4.5);
		wet(h, adjacent);
		h.assertTrue(h.getLevel().getFluidState(adjacent.blockPosition()).isEmpty()
			&& h.getLevel().getFluidState(adjacent.blockPosition().below()).isEmpty(),
			"Root and below columns are dry");
		assertDirectController(h, "adjacent_source_is_not_local_source", adjacent, true, 0);
		adjacent.discard();
		pairedTravel(h, baby, 3.02, water - (baby ? 0.14 : 0.28), "locality", false);
		water = pool(h, false);
		FriendlyAnimal high = spawn(h, baby, 3.5, water + 0.081, 4.5);
		h.assertFalse(high.isInWater(), "High-root callable lower-bound case is explicitly dry");
		assertDirectController(h, "above_surface_range", high, true, 0);
		high.discard();
		positive(h, baby, water);
		h.succeed();
	}

	/**
	 * Non-velocity state the controller must not touch; record equality compares every component
	 * by value.
	 */
	private record Snapshot(
		Vec3 position,
		AABB box,
		double moveSpeed,
		double swimSpeed,
		double gravity,
		float health,
		int air,
		float width,
		float height,
		boolean horizontal,
		boolean vertical
	) {
		Snapshot(FriendlyAnimal d) {
			this(d.position(), d.getBoundingBox(), d.getAttributeValue(Attributes.MOVEMENT_SPEED),
				d.getAttributeValue(NeoForgeMod.SWIM_SPEED), d.getAttributeValue(Attributes.GRAVITY),
				d.getHealth(), d.getAirSupply(), d.getBbWidth(), d.getBbHeight(),
				d.horizontalCollision, d.verticalCollision);
		}
	}

	/**
	 * Sweeps starting vertical velocities from -3 to 3. For each, the controller must clamp Y to
	 * the age cap while leaving horizontal velocity bit-identical, which also distinguishes -0.0
	 * from 0.0.
	 */
	private static void unchangedMechanics(GameTestHelper h, boolean baby) {
		double water = pool(h, false);
		positive(h, baby, water);
		for (double y : new double[] { -3.0, -0.2, 0.0, 0.2, 3.0 }) {
			FriendlyAnimal d = surfaceDuck(h, baby, water);
			d.setDeltaMovement(0.17, y, -0.13);
			Snapshot before = new Snapshot(d);
			Vec3 input = d.getDeltaMovement();
			assertDirectController(h, "y_only_" + y, d, true, 1);
			h.assertTrue(new Snapshot(d).equals(before),
				"Controller preserves position, box, speed/gravity attributes, health, air and collisions");
			h.assertTrue(Double.doubleToLongBits(input.x) == Double.doubleToLongBits(d.getDeltaMovement().x)
				&& Double.doubleToLongBits(input.z) == Double.doubleToLongBits(d.getDeltaMovement().z),
				"Horizontal velocity is bit-identical");
			h.assertTrue(Math.abs(d.getDeltaMovement().y) <= (baby ? 0.022 : 0.040),
				"Age-specific vertical bound is retained");
			h.assertTrue(d.getAttributeValue(Attributes.MOVEMENT_SPEED) == AnimalSpecies.DUCK.movementSpeed(),
				"Original gameplay movement attribute remains exact");
			h.assertTrue(d.getNavigation().canFloat() && !d.getNavigation().getNodeEvaluator().canFloat(),
				"Navigation capability changed without changing the original evaluator flag");
			d.discard();
		}
		h.succeed();
	}

	/**
	 * Builds a path from pen-relative block positions, so at least one is required. The last
	 * position is the target and the path is marked reachable. Returns the path the navigator
	 * actually holds after moveTo.
	 */
	private static Path installPath(GameTestHelper h, FriendlyAnimal d, BlockPos... relative) {
		ArrayList<Node> nodes = new ArrayList<>();
		for (BlockPos p : relative) {
			BlockPos a = h.absolutePos(p);
			nodes.add(new Node(a.getX(), a.getY(), a.getZ()));
		}
		Path path = new Path(nodes, h.absolutePos(relative[relative.length - 1]), true);
		h.assertTrue(d.getNavigation().moveTo(path, 1.0D), "Synthetic callable-guard route is installed");
		return d.getNavigation().getPath();
	}

	/**
	 * Puts the duck at x 4.2 over the underwater step next to the bank, moving upward at 0.2. It
	 * checks that the bank predicate matches expectation. If it does, the controller must be a
	 * no-op; otherwise it must clamp.
	 */
	private static void pathCase(
		GameTestHelper h,
		boolean baby,
		double water,
		String label,
		java.util.function.Consumer<FriendlyAnimal> prepare,
		boolean expectedLeaving
	) {
		FriendlyAnimal d = spawn(h, baby, 4.2, water - (baby ? 0.14 : 0.28), 4.5);
		wet(h, d);
		d.setDeltaMovement(0.073, 0.2, -0.041);
		prepare.accept(d);
		h.assertTrue(leaving(d, water) == expectedLeaving,
			label + " production bank predicate matches expectation");
		assertDirectController(h, label, d, true, expectedLeaving ? 0 : 1);
		d.discard();
	}

	/**
	 * Uses the duck's real pathfinder to reach the air block on the bank top and ticks the
	 * navigator once. It then checks the bank bypass against a live route. Blocking the target
	 * then clamps the vertical 0.2 to the cap. Velocity is set back to 0.2 before the no-path
	 * check so that case still has an upward takeoff.
	 */
	private static void actualPathfinderBank(GameTestHelper h, boolean baby, double water) {
		FriendlyAnimal d = spawn(h, baby, 4.5, water - (baby ? 0.14 : 0.28), 4.5);
		wet(h, d);
		BlockPos bank = new BlockPos(5, 3, 4);
		Path path = d.getNavigation().createPath(h.absolutePos(bank), 0);
		h.assertTrue(path != null && path.canReach() && path.getNodeCount() > 0,
			"Actual amphibious pathfinder reaches the nearby supported dry bank");
		h.assertTrue(d.getNavigation().moveTo(path, 1.0D), "Real pathfinder route installs unchanged");
		d.getNavigation().tick();
		h.assertTrue(d.getNavigation().getPath() == path, "Navigator retains the generated route");
		ArrayList<String> nodes = new ArrayList<>();
		for (int i = 0; i < path.getNodeCount(); i++) {
			nodes.add(path.getNodePos(i).toString());
		}
		d.setDeltaMovement(0.073, 0.2, -0.041);
		LOGGER.info("DUCK_GUARD_REAL_PATH baby={} canReach={} nextIndex={} nodes={} leaving={}",
			baby, path.canReach(), path.getNextNodeIndex(), nodes, leaving(d, water));
		h.assertTrue(leaving(d, water),
			"Production predicate accepts actual generated bank route with upward takeoff");
		assertDirectController(h, "real_pathfinder_bank_takeoff", d, true, 0);
		h.setBlock(bank, Blocks.SMOOTH_SANDSTONE);
		h.assertFalse(leaving(d, water),
			"Actual route loses eligibility when its destination box is obstructed");
		assertDirectController(h, "real_pathfinder_blocked_destination", d, true, 1);
		d.getNavigation().stop();
		d.setDeltaMovement(0.073, 0.2, -0.041);
		h.assertFalse(leaving(d, water), "Stopping the real route removes eligibility");
		assertDirectController(h, "real_pathfinder_then_no_path", d, true, 1);
		h.setBlock(bank, Blocks.AIR);
		d.discard();
	}

	/**
	 * Bank targets sit at relative y 3 on the solid block at x 5. Other cases move the target
	 * further east, behind the duck, into water, over water or higher up. Each should turn the
	 * predicate off.
	 */
	private static void pathGuards(GameTestHelper h, boolean baby) {
		double water = pool(h, true);
		positive(h, baby, water);
		actualPathfinderBank(h, baby, water);
		pathCase(h, baby, water, "no_path", d -> {
		}, false);
		pathCase(h, baby, water, "completed_path", d -> {
			Path p = installPath(h, d, new BlockPos(5, 3, 4));
			p.setNextNodeIndex(p.getNodeCount());
		}, false);
		pathCase(h, baby, water, "reachable_near_dry_supported_bank", d ->
			installPath(h, d, new BlockPos(5, 3, 4)), true);
		pathCase(h, baby, water, "no_takeoff_or_collision", d -> {
			installPath(h, d, new BlockPos(5, 3, 4));
			d.setDeltaMovement(0.073, 0.0, -0.041);
			h.assertFalse(d.horizontalCollision, "No physical horizontal collision exists in this case");
		}, false);
		pathCase(h, baby, water, "far_bank", d -> installPath(h, d, new BlockPos(7, 3, 4)), false);
		pathCase(h, baby, water, "bank_behind_next_direction", d ->
			installPath(h, d, new BlockPos(3, 2, 4), new BlockPos(5, 3, 4)), false);
		pathCase(h, baby, water, "wet_target", d -> installPath(h, d, new BlockPos(4, 2, 4)), false);
		pathCase(h, baby, water, "unsupported_target", d -> installPath(h, d, new BlockPos(4, 3, 4)), false);
		pathCase(h, baby, water, "target_too_high", d -> installPath(h, d, new BlockPos(5, 5, 4)), false);
		// The final pool call removes this block along with the other edits before the closing
		// positive run.
		h.setBlock(new BlockPos(5, 3, 4), Blocks.SMOOTH_SANDSTONE);
		pathCase(h, baby, water, "blocked_target_box", d ->
			installPath(h, d, new BlockPos(5, 3, 4)), false);
		positive(h, baby, pool(h, true));
		h.succeed();
	}

	/**
	 * Lets the duck act on its own for 1020 ticks with no forced state, starting 0.7 above the
	 * bottom of a water block, an immersion of about 0.19. Each tick, if every guard is clear,
	 * sourceInRange holds and the bank predicate is true, apply is called directly and must change
	 * nothing. At tick 1021 the test asserts the duck stayed wet at times and kept its health. It
	 * must also have moved at least 2.5 blocks and stood on the bank top for at least 20 ticks in
	 * a row.
	 */
	private static void naturalBank(GameTestHelper h, boolean baby) {
		double water = pool(h, true);
		FriendlyAnimal d = spawn(h, baby, 2.5, h.absolutePos(new BlockPos(2, 2, 4)).getY() + 0.7, 4.5);
		d.setDeltaMovement(Vec3.ZERO);
		positive(h, baby, water);
		int[] bankBypass = { 0 };
		int[] upwardBypass = { 0 };
		Vec3 start = d.position();
		float health = d.getHealth();
		// A mock survival player on the bank starts holding wheat at tick 20 to lure the duck;
		// the duck's own goals and navigation do the rest.
		ServerPlayer player = h.makeMockServerPlayerInLevel();
		player.setGameMode(GameType.SURVIVAL);
		player.setPos(h.absoluteVec(new Vec3(8.4, 3.0, 4.5)));
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		h.runAtTickTime(20L, () -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT)));
		int[] wet = { 0 };
		int[] run = { 0 };
		int[] longest = { 0 };
		double[] travel = { 0.0 };
		for (int tick = 1; tick <= 1020; tick++) {
			h.runAtTickTime(tick, () -> {
				if (d.isInWater()) {
					wet[0]++;
				}
				if (d.isAlive() && !d.isNoAi() && !d.isNoGravity() && d.isInWater()
					&& !d.isInLava() && !d.isPassenger() && !d.isOnFire() && d.hurtTime == 0
					&& !panic(d).isRunning() && sourceInRange(d) && leaving(d, water)) {
					// Both counters are logged only; the test passes even if no qualifying tick
					// occurs.
					bankBypass[0]++;
					if (d.getDeltaMovement().y > 0.0) {
						upwardBypass[0]++;
					}
					TravelResult before = new TravelResult(new Snapshot(d), d.getDeltaMovement());
					invoke(APPLY, d);
					h.assertTrue(before.equals(new TravelResult(new Snapshot(d), d.getDeltaMovement())),
						"Actual path/takeoff bypass leaves all physical state untouched");
				}
				travel[0] = Math.max(travel[0], d.position().subtract(start).horizontalDistance());
				Vec3 p = d.position().subtract(h.absoluteVec(Vec3.ZERO));
				// Counts as on the bank only on the ground, out of water, with feet within 0.01 of
				// relative y 3. Its center must be 0.3 inside the bank's outer edges (x 5 to 9, z
				// 1 to 8), hence 5.3 to 8.7 and 1.3 to 7.7.
				boolean dryBank = !d.isInWater() && d.onGround()
					&& p.x >= 5.3 && p.x <= 8.7 && p.z >= 1.3 && p.z <= 7.7
					&& Math.abs(p.y - 3.0) <= 0.01;
				run[0] = dryBank ? run[0] + 1 : 0;
				longest[0] = Math.max(longest[0], run[0]);
			});
		}
		h.runAtTickTime(1021L, () -> {
			player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			player.discard();
			LOGGER.info("DUCK_GUARD_NATURAL baby={} wet={} distance={} longestDry={} bankBypass={} upwardBypass={}",
				baby, wet[0], travel[0], longest[0], bankBypass[0], upwardBypass[0]);
			h.assertTrue(d.isAlive() && d.getHealth() == health, "Natural shore preserves health");
			h.assertTrue(wet[0] > 0 && !d.isNoAi() && !d.isNoGravity(),
				"Actual water and ordinary AI/gravity are retained");
			h.assertTrue(travel[0] >= 2.5 && longest[0] >= 20,
				"Unforced wheat lure produces a real sustained dry-bank exit");
			d.discard();
			h.succeed();
		});
	}

	/**
	 * ticks becomes the test's maximum run time in register.
	 */
	private record TestCase(String name, Consumer<GameTestHelper> run, int ticks) {
	}
}
