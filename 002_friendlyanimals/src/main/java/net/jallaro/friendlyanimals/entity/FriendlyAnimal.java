/*
 * Implements one animal entity class shared by several species, with each per-species difference
 * chosen by branching on the AnimalSpecies given to the constructor. On the server, tick() runs
 * tickAnimationState(), which moves a synced pose state machine through setPhase();
 * requestEating(), requestStanding(), cycleRestPose() and advanceRest() all feed into it.
 * setPhase() keeps the current phase, its start tick, the previous phase with its elapsed seconds,
 * and the otter/skunk, bear and squirrel rise and recovery captures. Player feeding, breeding
 * gated by LocalAnimalPopulation, raccoon offerings and the lazily built, server-only duck family,
 * flight and activity helpers hook into the vanilla interaction, breeding, damage, tick and save
 * paths. Saving stores elapsed ticks rather than absolute ticks, and loading rebases them onto the
 * current game time.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.sound.FriendlyAnimalSounds;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class FriendlyAnimal extends Animal {
	/**
	 * Health restored by one accepted non-breeding feeding in mobInteract.
	 */
	public static final float FOOD_HEAL_AMOUNT = 2.0F;
	/**
	 * Minimum gap between healing feedings: 100 ticks, or 5 seconds at 20 ticks per second. It
	 * also caps the cooldown read back from a save.
	 */
	public static final int FOOD_COOLDOWN_TICKS = 100;
	/**
	 * Absolute game tick at which healing by food is allowed again. getFoodCooldownTicks turns it
	 * into a remaining count.
	 */
	private static final EntityDataAccessor<Long> NEXT_FOOD_TICK = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> APPEARANCE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	/**
	 * Current AnimalPhase stored as its ordinal. PHASE_START_TICK holds the absolute game tick at
	 * which it began, so elapsed time is always now minus start.
	 */
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> PHASE_START_TICK = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.LONG);
	/**
	 * Phase and elapsed seconds from just before the latest real phase switch. setPhase writes
	 * them and the load path restores them, so a transition can start from where the previous pose
	 * stopped.
	 */
	private static final EntityDataAccessor<Integer> PREVIOUS_PHASE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> PREVIOUS_ELAPSED_SECONDS = SynchedEntityData
			.defineId(FriendlyAnimal.class, EntityDataSerializers.FLOAT);
	/**
	 * Raccoon offering state: phase ordinal, the tick the phase was set, and the item being
	 * offered. clearOffering resets all of them together.
	 */
	private static final EntityDataAccessor<Integer> OFFERING_PHASE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> OFFERING_START = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.LONG);
	private static final EntityDataAccessor<ItemStack> OFFERING_ITEM = SynchedEntityData
			.defineId(FriendlyAnimal.class, EntityDataSerializers.ITEM_STACK);
	/**
	 * Rest phase and seconds into it that a bear or squirrel was in when a rise (sit, lie or wake
	 * to stand) began. When there is none, IDLE and 0 are stored.
	 */
	private static final EntityDataAccessor<Integer> BEAR_RISE_ORIGIN_PHASE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> BEAR_RISE_ORIGIN_SECONDS = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> SQUIRREL_RISE_ORIGIN_PHASE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> SQUIRREL_RISE_ORIGIN_SECONDS = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.FLOAT);
	/**
	 * Otter back-floating flag, plus encoded OtterRestCapture strings for otters and skunks. An
	 * empty string means no capture is held.
	 */
	private static final EntityDataAccessor<Boolean> OTTER_BACK_FLOATING = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<String> OTTER_RISE_CAPTURE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> OTTER_RECOVERY_CAPTURE = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.STRING);
	/**
	 * Duck activity and flight states split into ordinal and tick fields. The getters rebuild them
	 * with fromNetwork, and the setters write them from the state records.
	 */
	private static final EntityDataAccessor<Integer> DUCK_ACTIVITY = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> DUCK_ACTIVITY_START = SynchedEntityData
			.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> DUCK_ACTIVITY_CANCEL = SynchedEntityData
			.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> DUCK_FLIGHT = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> DUCK_FLIGHT_START = SynchedEntityData.defineId(FriendlyAnimal.class,
			EntityDataSerializers.LONG);

	/**
	 * Countdown in ticks until an otter that can back-float flips its water posture.
	 * setBackFloating reseeds it and tickWaterPosture decrements it.
	 */
	private int waterPostureTicks = 160;
	/**
	 * Final and set in the constructor, but still null for any override the superclass constructor
	 * calls. getSpecies guards that case.
	 */
	private final AnimalSpecies species;
	/**
	 * Kept so urgentMovement and canRest can ask whether the panic or tempt goal is currently
	 * running.
	 */
	private PanicGoal panicGoal;
	private TemptGoal temptGoal;
	/**
	 * Duck helpers are built lazily through duckFamily(), duckFlight() and duckActivities(). Hooks
	 * that only reset state test these fields for null, so they don't create a helper just to
	 * reset it.
	 */
	private DuckFamilyCoordinator duckFamily;
	private DuckActivityGoal duckActivityGoal;
	private DuckFlightController duckFlight;
	/**
	 * Absolute game tick before which a raccoon offering should not start. It is kept on this
	 * object only, not in synced data, and the save path turns it into a relative cooldown.
	 */
	private long nextOfferingTick;
	/**
	 * Ticks left in a stable rest pose before advanceRest picks the next transition. setPhase
	 * seeds it on entering such a pose.
	 */
	private int restTicksLeft;
	/**
	 * Ticks before a natural rest may begin. canRest requires it to be 0, and tickAnimationState
	 * counts it down.
	 */
	private int restCooldown;
	/**
	 * Set when food is accepted while the animal cannot start eating yet. The next return to IDLE,
	 * or the end of otter recovery, turns into EAT_START.
	 */
	private boolean eatAfterStanding;
	/**
	 * True once the entity has been given a real level callback, or copied from one that had. Used
	 * to tell a fresh entity from one that already joined a world.
	 */
	private boolean previouslyJoinedWorld;

	/**
	 * Only the server rolls the appearance: 0 or 1 when the species has sex variants, otherwise 0.
	 * It also stamps the phase start with the current game time so the first IDLE phase does not
	 * count from tick 0.
	 */
	public FriendlyAnimal(EntityType<? extends FriendlyAnimal> entityType, Level level, AnimalSpecies species) {
		super(entityType, level);
		this.species = Objects.requireNonNull(species, "species");
		if (!level.isClientSide()) {
			entityData.set(APPEARANCE, species.hasSexVariants() ? random.nextInt(2) : 0);
			entityData.set(PHASE_START_TICK, level.getGameTime());
		}
		// Each animal waits one configured cooldown after creation before its first offering.
		// Loading a save overwrites this value.
		this.nextOfferingTick = level.getGameTime() + RaccoonFoodConfig.cooldownTicks();
		// First natural rest is delayed by 200 to 599 ticks, so newly spawned animals do not all
		// lie down at once.
		this.restCooldown = 200 + random.nextInt(400);
		this.getNavigation().setCanFloat(true);
		// A zero water malus lets semi-aquatic species path through water at the same cost as open
		// land.
		if (species.isSemiAquatic())
			setPathfindingMalus(PathType.WATER, 0.0F);
	}

	/** Registers the base attributes and sensing ranges for an entity species. */
	public static AttributeSupplier.Builder createAttributes(AnimalSpecies species) {
		// Besides the species health and speed, all species share a follow range of 16 blocks and
		// a tempt range of 10 blocks.
		return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, species.maxHealth())
				.add(Attributes.MOVEMENT_SPEED, species.movementSpeed())
				.add(Attributes.FOLLOW_RANGE, 16.0)
				.add(Attributes.TEMPT_RANGE, 10.0);
	}

	/**
	 * The listed species shrink their babies by a fixed factor; for example a baby duck is scaled
	 * to 0.53. Adults, and babies of any other species, use the vanilla scale.
	 */
	@Override
	public float getAgeScale() {
		if (isBaby() && getSpecies() == AnimalSpecies.SQUIRREL)
			return 0.7F;
		if (isBaby() && getSpecies() == AnimalSpecies.DEER)
			return 0.62F;
		if (isBaby() && getSpecies() == AnimalSpecies.OTTER)
			return 0.60F;
		if (isBaby() && getSpecies() == AnimalSpecies.DUCK)
			return 0.53F;
		if (isBaby() && getSpecies() == AnimalSpecies.PENGUIN)
			return 0.55F;
		if (isBaby() && getSpecies() == AnimalSpecies.SKUNK)
			return 0.63F;
		if (isBaby() && getSpecies() == AnimalSpecies.BROWN_BEAR)
			return 0.54F;
		return super.getAgeScale();
	}

	/**
	 * Baby brown bears use an explicit box 0.8 wide and 1.06 tall with eyes at 0.77, instead of
	 * the entity type's default size for that pose.
	 */
	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		if (getSpecies() == AnimalSpecies.BROWN_BEAR && isBaby()) {
			return EntityDimensions.scalable(0.8F, 1.06F)
					.withEyeHeight(0.77F);
		}
		return super.getDefaultDimensions(pose);
	}

	/**
	 * Widens or narrows the click target per species and age. Species not listed here take padding
	 * from RefitVisualBounds for their id, age and appearance, and fall back to the vanilla radius
	 * when no entry exists.
	 */
	@Override
	public float getPickRadius() {
		if (getSpecies() == AnimalSpecies.SQUIRREL) return 0.12F;
		if (getSpecies() == AnimalSpecies.BROWN_BEAR) return isBaby() ? 0.10F : 0.18F;
		if (getSpecies() == AnimalSpecies.OTTER) return isBaby() ? 0.17F : 0.29F;
		if (getSpecies() == AnimalSpecies.DUCK) return isBaby() ? 0.13F : 0.22F;
		if (getSpecies() == AnimalSpecies.PENGUIN) return isBaby() ? 0.12F : 0.20F;
		if (getSpecies() == AnimalSpecies.SKUNK) return isBaby() ? 0.18F : 0.25F;
		var refit = RefitVisualBounds.forVariant(getSpecies().id(), isBaby(), getAppearance());
		return refit != null ? refit.pickPadding() : super.getPickRadius();
	}

	/**
	 * Ambient sounds are muted while the phase blocks movement (rest or eating poses) and during
	 * any raccoon offering phase, so a resting animal stays quiet.
	 */
	@Override
	protected SoundEvent getAmbientSound() {
		return getPhase().blocksMovement() || getOfferingPhase() != RaccoonOfferingPhase.NONE
				? null
				: FriendlyAnimalSounds.ambient(getSpecies());
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return FriendlyAnimalSounds.hurt(getSpecies());
	}

	@Override
	protected SoundEvent getDeathSound() {
		return FriendlyAnimalSounds.death(getSpecies());
	}

	/**
	 * Smaller species play quieter. Baby brown bears use 0.48, and every other case, adult bears
	 * included, plays at 0.65.
	 */
	@Override
	protected float getSoundVolume() {
		if (getSpecies() == AnimalSpecies.SQUIRREL) return 0.4F;
		if (getSpecies() == AnimalSpecies.DEER) return 0.5F;
		if (getSpecies() == AnimalSpecies.OTTER || getSpecies() == AnimalSpecies.DUCK
				|| getSpecies() == AnimalSpecies.SKUNK) return 0.45F;
		if (getSpecies() == AnimalSpecies.BROWN_BEAR && isBaby()) return 0.48F;
		return 0.65F;
	}

	/**
	 * Quieter species call less often: 800 ticks between ambient sounds instead of 600.
	 */
	@Override
	public int getAmbientSoundInterval() {
		return getSpecies() == AnimalSpecies.RED_PANDA || getSpecies() == AnimalSpecies.SQUIRREL
				|| getSpecies() == AnimalSpecies.DEER || getSpecies().isSemiAquatic()
				|| getSpecies() == AnimalSpecies.SKUNK ? 800 : 600;
	}

	/**
	 * Lower numbers win when goals compete for the same flags. HoldPoseGoal at 2 takes movement,
	 * look and jump while a pose blocks movement, which keeps breeding, tempting, following,
	 * strolling and looking from moving the body. Only floating and panic outrank it.
	 */
	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Ducks use the family-aware panic goal.
		panicGoal = getSpecies() == AnimalSpecies.DUCK
				? DuckFamilyGoals.panic(this)
				: new PanicGoal(this, 1.7);
		// Kept in a field so urgentMovement can see when it is running.
		goalSelector.addGoal(1, panicGoal);
		goalSelector.addGoal(2, new HoldPoseGoal());
		goalSelector.addGoal(3, new BreedGoal(this, 1.0));
		// Tempting uses the wider diet test, so ordinary food lures the animal as well as breeding
		// food.
		temptGoal = new TemptGoal(this, 1.15, this::isDietFood, false);
		goalSelector.addGoal(4, temptGoal);
		goalSelector.addGoal(5, getSpecies() == AnimalSpecies.DUCK
				? DuckFamilyGoals.follow(this) : new SpeciesFollowParentGoal());
		if (getSpecies() == AnimalSpecies.DUCK) {
			goalSelector.addGoal(6, DuckFamilyGoals.waitForYoung(this));
		}
		goalSelector.addGoal(6, new RaccoonFoodOfferingGoal(this));
		// Ducks run their activity routine ahead of ordinary wandering.
		if (getSpecies() == AnimalSpecies.DUCK) goalSelector.addGoal(7, duckActivities());
		// Ducks move their stroll to priority 8 so the activity goal at 7 runs ahead of it. Red
		// pandas stroll at the age-dependent casual speed, other semi-aquatic species use the
		// surface water stroll, and the rest avoid water.
		goalSelector.addGoal(getSpecies() == AnimalSpecies.DUCK ? 8 : 7, getSpecies() == AnimalSpecies.DUCK
				? DuckFamilyGoals.stroll(this)
				: getSpecies() == AnimalSpecies.RED_PANDA ? new RedPandaCasualStrollGoal()
				: getSpecies().isSemiAquatic() ? new SurfaceWaterStrollGoal(this, 0.8)
				: new WaterAvoidingRandomStrollGoal(this, 0.8));
		goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
		goalSelector.addGoal(9, new RandomLookAroundGoal(this));
	}

	/**
	 * Otters and ducks get their own surface navigation. Other semi-aquatic species use amphibious
	 * navigation, and land species keep the default ground navigation.
	 */
	@Override
	protected PathNavigation createNavigation(Level level) {
		if (getSpecies() == AnimalSpecies.OTTER) return new OtterSurfaceNavigation(this, level);
		if (getSpecies() == AnimalSpecies.DUCK) return new DuckSurfaceNavigation(this, level);
		return getSpecies().isSemiAquatic()
				? new AmphibiousPathNavigation(this, level)
				: super.createNavigation(level);
	}

	/**
	 * Buoyancy is applied only on the server, only for live AI-driven animals that are in water,
	 * not in lava, not riding and not under urgent movement. A panicking or burning animal
	 * therefore swims normally.
	 */
	@Override
	public void travel(Vec3 input) {
		// Otters and ducks are kept buoyant at the surface while swimming calmly.
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.OTTER
				&& isAlive() && !isNoAi() && isInWater() && !isInLava() && !isPassenger()
				&& !urgentMovement())
			OtterSurfaceBuoyancy.apply(this);
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK
				&& isAlive() && !isNoAi() && !isNoGravity() && isInWater()
				&& !isInLava() && !isPassenger() && !urgentMovement())
			DuckSurfaceBuoyancy.apply(this);
		// An active duck flight drives movement itself, so the normal input is dropped.
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFlight != null
				&& duckFlight.applyBeforeTravel()) input = Vec3.ZERO;
		super.travel(input);
	}

	/**
	 * Defaults used before the server writes real values. DUCK_ACTIVITY_CANCEL starts at -1 rather
	 * than 0, and every phase field starts at IDLE.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(NEXT_FOOD_TICK, 0L);
		builder.define(OFFERING_PHASE, RaccoonOfferingPhase.NONE.ordinal());
		builder.define(OFFERING_START, 0L);
		builder.define(OFFERING_ITEM, ItemStack.EMPTY);
		builder.define(APPEARANCE, 0);
		builder.define(OTTER_BACK_FLOATING, false);
		builder.define(OTTER_RISE_CAPTURE, "");
		builder.define(OTTER_RECOVERY_CAPTURE, "");
		builder.define(DUCK_ACTIVITY, DuckActivity.NONE.ordinal());
		builder.define(DUCK_ACTIVITY_START, 0L);
		builder.define(DUCK_ACTIVITY_CANCEL, -1L);
		builder.define(DUCK_FLIGHT, DuckFlightPhase.NONE.ordinal());
		builder.define(DUCK_FLIGHT_START, 0L);
		builder.define(PHASE, AnimalPhase.IDLE.ordinal());
		builder.define(PHASE_START_TICK, 0L);
		builder.define(PREVIOUS_PHASE, AnimalPhase.IDLE.ordinal());
		builder.define(PREVIOUS_ELAPSED_SECONDS, 0.0F);
		builder.define(BEAR_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
		builder.define(BEAR_RISE_ORIGIN_SECONDS, 0.0F);
		builder.define(SQUIRREL_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
		builder.define(SQUIRREL_RISE_ORIGIN_SECONDS, 0.0F);
	}

	/**
	 * Falls back to the species derived from the entity type when the final field is still null.
	 * That happens when an overridden method such as registerGoals or createNavigation is reached
	 * while the superclass constructor is still running.
	 */
	public AnimalSpecies getSpecies() {
		return species != null ? species : AnimalSpecies.fromType(getType());
	}

	/**
	 * The family coordinator exists only for ducks on the server; it is created
	 * lazily and any other caller gets an exception.
	 */
	DuckFamilyCoordinator duckFamily() {
		if (level().isClientSide() || getSpecies() != AnimalSpecies.DUCK) throw new IllegalStateException(
				"Family coordination is server-side and duck-only");
		if (duckFamily == null) duckFamily = new DuckFamilyCoordinator(this);
		return duckFamily;
	}

	/**
	 * Created on first use on either side. Most callers still check for the server and for a duck
	 * before calling it.
	 */
	DuckFlightController duckFlight() {
		if (duckFlight == null) duckFlight = new DuckFlightController(this);
		return duckFlight;
	}

	/**
	 * Babies and non-ducks always report NONE, whatever the synced fields contain.
	 */
	public DuckFlightState getDuckFlightState() {
		return getSpecies() == AnimalSpecies.DUCK && !isBaby()
				? DuckFlightState.fromNetwork(entityData.get(DUCK_FLIGHT), entityData.get(DUCK_FLIGHT_START))
				: DuckFlightState.NONE;
	}

	/**
	 * Ignored on the client and for other species, so only server logic can change the synced
	 * flight state.
	 */
	void setDuckFlightState(DuckFlightState state) {
		if (level().isClientSide() || getSpecies() != AnimalSpecies.DUCK) return;
		entityData.set(DUCK_FLIGHT_START, state.started());
		entityData.set(DUCK_FLIGHT, state.phase().ordinal());
	}

	/**
	 * One activity goal per duck, shared by registerGoals and the tick and reset hooks, so they
	 * all work on the same instance.
	 */
	private DuckActivityGoal duckActivities() {
		if (duckActivityGoal == null) duckActivityGoal = new DuckActivityGoal(this);
		return duckActivityGoal;
	}

	public DuckActivityState getDuckActivityState() {
		return getSpecies() == AnimalSpecies.DUCK
				? DuckActivityState.fromNetwork(
						entityData.get(DUCK_ACTIVITY),
						entityData.get(DUCK_ACTIVITY_START),
						entityData.get(DUCK_ACTIVITY_CANCEL))
				: DuckActivityState.NONE;
	}

	/**
	 * The start and cancel ticks are written before the activity ordinal. It is a no-op on the
	 * client and for non-ducks.
	 */
	void setDuckActivityState(DuckActivityState state) {
		if (level().isClientSide() || getSpecies() != AnimalSpecies.DUCK) return;
		entityData.set(DUCK_ACTIVITY_START, state.started());
		entityData.set(DUCK_ACTIVITY_CANCEL, state.cancelled());
		entityData.set(DUCK_ACTIVITY, state.activity().ordinal());
	}

	/** Whether the duck has idled calmly long enough to start an activity. */
	boolean duckActivityBaseIsCalm() {
		// A duck counts as calm after 12 or more ticks in IDLE with no urgent movement and no
		// running tempt goal. For example, IDLE started at tick 100 becomes calm from tick 112.
		return getPhase() == AnimalPhase.IDLE && level().getGameTime() - getPhaseStartTick() >= 12L
				&& !urgentMovement() && (temptGoal == null || !temptGoal.isRunning());
	}

	/**
	 * Used whenever a player interacts with the animal or damage is accepted, so any player
	 * contact interrupts a running duck activity.
	 */
	private void cancelDuckActivity() {
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckActivityGoal != null)
			duckActivityGoal.cancel();
	}

	/**
	 * The checks for species and client side come first on purpose: duckFamily() throws for
	 * clients and non-ducks, and the short-circuit keeps it from being reached in those cases.
	 */
	public boolean canOrdinaryDuckFlight() {
		return getSpecies() == AnimalSpecies.DUCK && !level().isClientSide() && isAlive()
				&& !isRemoved() && !isBaby() && !isNoAi() && !isPassenger() && !isLeashed()
				&& duckFamily().canOrdinaryFlight();
	}

	/**
	 * Adding a server-side duck to a level creates its family coordinator if needed and notifies
	 * it.
	 */
	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK)
			duckFamily().onAddedToLevel();
	}

	/**
	 * Growing up is an age boundary, so a duck drops any in-progress flight or activity and tells
	 * its family coordinator. Only helpers that already exist are touched.
	 */
	@Override
	protected void ageBoundaryReached() {
		super.ageBoundaryReached();
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFlight != null)
			duckFlight.resetAfterLoad();
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckActivityGoal != null)
			duckActivityGoal.reset();
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFamily != null)
			duckFamily.onAgeBoundaryReached();
	}

	/**
	 * Duck helpers are reset before super.onRemovedFromLevel runs, and the coordinator receives
	 * the removal reason. Helpers that were never created are left alone.
	 */
	@Override
	public void onRemovedFromLevel() {
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
			if (duckFlight != null) duckFlight.resetAfterLoad();
			if (duckFamily != null) duckFamily.onRemovedFromLevel(getRemovalReason());
			if (duckActivityGoal != null) duckActivityGoal.reset();
		}
		super.onRemovedFromLevel();
	}

	public int getAppearance() {
		return entityData.get(APPEARANCE);
	}

	/**
	 * Only otters report the synced flag. For other species it reads as false even if the flag
	 * were set.
	 */
	public boolean isBackFloating() {
		return getSpecies() == AnimalSpecies.OTTER && entityData.get(OTTER_BACK_FLOATING);
	}

	/**
	 * Back floating needs a live otter at the water surface (in water but not submerged), not in
	 * lava, not riding and not in urgent movement.
	 */
	public boolean canBackFloat() {
		return getSpecies() == AnimalSpecies.OTTER && isAlive() && isInWater() && !isUnderWater()
				&& !isInLava() && !isPassenger() && !urgentMovement();
	}

	/**
	 * A request to float is stored only when canBackFloat allows it. The posture timer is reseeded
	 * either way: 120 to 200 ticks after a float request, 160 to 280 ticks after a stop request.
	 * Does nothing on the client.
	 */
	public void setBackFloating(boolean value) {
		if (level().isClientSide()) return;
		entityData.set(OTTER_BACK_FLOATING, value && canBackFloat());
		waterPostureTicks = value ? 120 + random.nextInt(81) : 160 + random.nextInt(121);
	}

	/**
	 * Each tick where the otter cannot float forces the flag off and resets the timer to 160.
	 * Otherwise the timer runs down and the posture flips, so a floating otter eventually rolls
	 * upright and later floats again.
	 */
	private void tickWaterPosture() {
		if (getSpecies() != AnimalSpecies.OTTER) return;
		if (!canBackFloat()) {
			entityData.set(OTTER_BACK_FLOATING, false);
			waterPostureTicks = 160;
		} else if (--waterPostureTicks <= 0) setBackFloating(!isBackFloating());
	}

	/**
	 * Appearance doubles as sex for species that require opposite sexes. Two animals with the same
	 * appearance value cannot breed; species without that requirement always pass.
	 */
	private boolean compatibleBreedingSex(FriendlyAnimal partner) {
		return !getSpecies().requiresOppositeSex() || getAppearance() != partner.getAppearance();
	}

	public AnimalPhase getPhase() {
		return AnimalPhase.fromId(entityData.get(PHASE));
	}

	public long getPhaseStartTick() {
		return entityData.get(PHASE_START_TICK);
	}

	/** The phase active before the latest phase switch. */
	public AnimalPhase getPreviousPhase() {
		return AnimalPhase.fromId(entityData.get(PREVIOUS_PHASE));
	}

	public float getPreviousElapsedSeconds() {
		return entityData.get(PREVIOUS_ELAPSED_SECONDS);
	}

	/** The sitting or lying timeline interrupted by a wake or stand action. */
	public AnimalPhase getBearRiseOriginPhase() {
		return AnimalPhase.fromId(entityData.get(BEAR_RISE_ORIGIN_PHASE));
	}

	public float getBearRiseOriginSeconds() {
		return entityData.get(BEAR_RISE_ORIGIN_SECONDS);
	}

	public AnimalPhase getSquirrelRiseOriginPhase() {
		return AnimalPhase.fromId(entityData.get(SQUIRREL_RISE_ORIGIN_PHASE));
	}

	public float getSquirrelRiseOriginSeconds() {
		return entityData.get(SQUIRREL_RISE_ORIGIN_SECONDS);
	}

	public String getOtterRiseCaptureData() {
		return entityData.get(OTTER_RISE_CAPTURE);
	}

	public String getOtterRecoveryCaptureData() {
		return entityData.get(OTTER_RECOVERY_CAPTURE);
	}

	/**
	 * Recovery is active only for otters and skunks holding a recovery capture, while they are in
	 * a locomotion phase and fewer than RECOVERY_TICKS have passed since that phase began.
	 */
	public boolean isOtterRestRecoveryActive() {
		return usesOtterRestHistory() && !getOtterRecoveryCaptureData().isEmpty()
				&& OtterRestCapture.isLocomotion(getPhase())
				&& level().getGameTime() - getPhaseStartTick() < OtterRestCapture.RECOVERY_TICKS;
	}

	private boolean usesOtterRestHistory() {
		return getSpecies() == AnimalSpecies.OTTER || getSpecies() == AnimalSpecies.SKUNK;
	}

	/**
	 * Snapshots the current phase and its elapsed seconds plus the previous phase. The entry blend
	 * is eased from elapsed ticks divided by 20, then by ENTRY_BLEND_SECONDS; for example 10 ticks
	 * give 0.5 seconds before that division. Negative elapsed time or tick values are clamped to
	 * 0.
	 */
	private OtterRestCapture captureOtterRest(long now) {
		long elapsed = Math.max(0L, now - getPhaseStartTick());
		float seconds = getSpecies().elapsedSeconds(getPhase(), elapsed);
		return new OtterRestCapture(getPhase(), seconds, getPreviousPhase(), getPreviousElapsedSeconds(),
				OtterRestCapture.ease(elapsed / 20.0F / OtterRestCapture.ENTRY_BLEND_SECONDS), Math.max(0L, now));
	}

	/**
	 * Bear and squirrel helpers list the same phases but stay separate, so each species can be
	 * changed on its own.
	 */
	private static boolean squirrelRise(AnimalPhase phase) {
		return phase == AnimalPhase.SIT_TO_STAND || phase == AnimalPhase.LIE_TO_STAND
				|| phase == AnimalPhase.WAKE_TO_STAND;
	}

	private static boolean squirrelRestOrigin(AnimalPhase phase) {
		return phase == AnimalPhase.SIT_DOWN || phase == AnimalPhase.LIE_DOWN
				|| phase == AnimalPhase.SIT_TO_LIE || phase == AnimalPhase.LIE_TO_SIT
				|| phase == AnimalPhase.FALL_ASLEEP || phase == AnimalPhase.WAKE_UP;
	}

	private static boolean squirrelLocomotion(AnimalPhase phase) {
		return phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK;
	}

	private static boolean bearRise(AnimalPhase phase) {
		return phase == AnimalPhase.SIT_TO_STAND || phase == AnimalPhase.LIE_TO_STAND
				|| phase == AnimalPhase.WAKE_TO_STAND;
	}

	private static boolean bearRestOrigin(AnimalPhase phase) {
		return phase == AnimalPhase.SIT_DOWN || phase == AnimalPhase.LIE_DOWN
				|| phase == AnimalPhase.SIT_TO_LIE || phase == AnimalPhase.LIE_TO_SIT
				|| phase == AnimalPhase.FALL_ASLEEP || phase == AnimalPhase.WAKE_UP;
	}

	/**
	 * Excluded items never count. Otherwise the diet covers both ordinary and breeding food, and
	 * tempting and feeding use this wider test.
	 */
	public boolean isDietFood(ItemStack stack) {
		return !stack.is(getSpecies().foodExclusions())
				&& (stack.is(getSpecies().food()) || stack.is(getSpecies().breedingFood()));
	}

	public boolean isBreedingFood(ItemStack stack) {
		return !stack.is(getSpecies().foodExclusions()) && stack.is(getSpecies().breedingFood());
	}

	/**
	 * Vanilla breeding logic sees only breeding food as food. Ordinary diet food therefore never
	 * starts love mode and is handled by the healing branch of mobInteract.
	 */
	@Override
	public boolean isFood(ItemStack stack) {
		return isBreedingFood(stack);
	}

	/**
	 * Remaining healing cooldown, clamped to 0..100. For example, a next food tick of 1050 at game
	 * time 1000 gives 50, and any time at or after 1050 gives 0.
	 */
	public int getFoodCooldownTicks() {
		return (int) Math.clamp(entityData.get(NEXT_FOOD_TICK) - level().getGameTime(), 0L, FOOD_COOLDOWN_TICKS);
	}

	/**
	 * Remaining offering cooldown, clamped to 0..1,728,000 ticks (24 × 60 × 60 × 20). The save
	 * path writes this value, so a stored cooldown never exceeds that cap.
	 */
	public int getOfferingCooldownTicks() {
		return (int) Math.clamp(nextOfferingTick - level().getGameTime(), 0L, 24L * 60L * 60L * 20L);
	}

	public RaccoonOfferingPhase getOfferingPhase() {
		return RaccoonOfferingPhase.fromId(entityData.get(OFFERING_PHASE));
	}

	public long getOfferingPhaseStartTick() {
		return entityData.get(OFFERING_START);
	}

	/**
	 * Returns a copy, so callers cannot change the stack held in synced data.
	 */
	public ItemStack getOfferingItem() {
		return entityData.get(OFFERING_ITEM).copy();
	}

	/**
	 * Every phase change also stamps the current game tick as the phase start, including the reset
	 * to NONE.
	 */
	void setOfferingPhase(RaccoonOfferingPhase phase) {
		entityData.set(OFFERING_PHASE, phase.ordinal());
		entityData.set(OFFERING_START, level().getGameTime());
	}

	void setOfferingItem(ItemStack item) {
		entityData.set(OFFERING_ITEM, item.copy());
	}

	/**
	 * The item is cleared before the phase is reset to NONE. Used on damage, on load, and when
	 * tick() finds the animal unable to keep offering.
	 */
	void clearOffering() {
		setOfferingItem(ItemStack.EMPTY);
		setOfferingPhase(RaccoonOfferingPhase.NONE);
	}

	/**
	 * Pushes the next allowed offering to now plus the given ticks, replacing any earlier deadline
	 * rather than extending it.
	 */
	void delayOffering(int ticks) {
		nextOfferingTick = level().getGameTime() + ticks;
	}

	/**
	 * Returns whether this entity has joined a world before. A replacement created
	 * through {@link #restoreFrom(Entity)} inherits the flag from its original when
	 * both are of the same species.
	 */
	public boolean hasPreviouslyJoinedWorld() {
		return previouslyJoinedWorld;
	}

	public void markJoinedWorld() {
		previouslyJoinedWorld = true;
	}

	/**
	 * Any real level callback marks the entity as having joined a world. The NULL callback, which
	 * is set when it leaves, leaves the flag unchanged.
	 */
	@Override
	public void setLevelCallback(EntityInLevelCallback callback) {
		super.setLevelCallback(callback);
		if (callback != EntityInLevelCallback.NULL) markJoinedWorld();
	}

	/**
	 * The joined flag is copied only from an original of the same species. Server ducks then
	 * rebuild family links and reset flight and activity state, since those helpers are not copied
	 * across.
	 */
	@Override
	public void restoreFrom(Entity original) {
		super.restoreFrom(original);
		previouslyJoinedWorld = original instanceof FriendlyAnimal other
				&& other.getSpecies() == getSpecies() && other.hasPreviouslyJoinedWorld();
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
			duckFamily().afterRestoreFrom();
			duckFlight().resetAfterLoad();
			duckActivities().reset();
		}
	}

	/**
	 * Spawning, falling in love, entering love mode and mating all require the species to be
	 * enabled in its config, checked before the vanilla rules.
	 */
	@Override
	public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
		return getSpecies().config().isEnabled() && super.checkSpawnRules(level, reason);
	}

	@Override
	public boolean canFallInLove() {
		return getSpecies().config().isEnabled() && super.canFallInLove();
	}

	@Override
	public void setInLove(Player player) {
		if (getSpecies().config().isEnabled())
			super.setInLove(player);
	}

	/**
	 * Partners must be the same species, pass the appearance-based sex check and be enabled, on
	 * top of the vanilla mating rules.
	 */
	@Override
	public boolean canMate(Animal partner) {
		return partner instanceof FriendlyAnimal other && other.getSpecies() == getSpecies()
				&& compatibleBreedingSex(other)
				&& getSpecies().config().isEnabled() && super.canMate(partner);
	}

	/**
	 * Returns null, so no baby, when the species is disabled, the partner differs in species or
	 * the local population has no room. Duck offspring are handed to the family coordinator before
	 * being returned.
	 */
	@Override
	public FriendlyAnimal getBreedOffspring(ServerLevel level, AgeableMob partner) {
		if (!getSpecies().config().isEnabled() || !(partner instanceof FriendlyAnimal other)
				|| other.getSpecies() != getSpecies() || !LocalAnimalPopulation.canAddOffspring(this, level))
			return null;
		var child = getSpecies().entityType().create(level, EntitySpawnReason.BREEDING);
		if (child != null && getSpecies() == AnimalSpecies.DUCK)
			DuckFamilyCoordinator.prepareOffspring(this, other, child);
		return child;
	}

	/**
	 * The try-with-resources block always closes the birth attempt. complete() is reached only if
	 * the population allows the birth and the vanilla spawn returned without throwing.
	 */
	@Override
	public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
		if (!(partner instanceof FriendlyAnimal other) || other.getSpecies() != getSpecies()
				|| !compatibleBreedingSex(other) || !getSpecies().config().isEnabled()) return;
		try (LocalAnimalPopulation.BirthAttempt birth = LocalAnimalPopulation.beginBirth(this, level, partner)) {
			if (birth.allowed()) {
				super.spawnChildFromBreeding(level, partner);
				birth.complete();
			}
		}
	}

	/**
	 * Repeats the species, sex and config checks, so a child that does not match both parents is
	 * never finalized. Duck offspring are prepared for their family first.
	 */
	@Override
	public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, AgeableMob child) {
		if (!(partner instanceof FriendlyAnimal other) || other.getSpecies() != getSpecies()
				|| !(child instanceof FriendlyAnimal childAnimal) || childAnimal.getSpecies() != getSpecies()
				|| !compatibleBreedingSex(other) || !getSpecies().config().isEnabled()) return;
		if (getSpecies() == AnimalSpecies.DUCK)
			DuckFamilyCoordinator.prepareOffspring(this, other, childAnimal);
		// The population tracker may take over finalization and run it later.
		if (LocalAnimalPopulation.deferBirthFinalization(
				this, partner, child, () -> super.finalizeSpawnChildFromBreeding(level, partner, child)))
			return;
		// Otherwise the child is only finalized when the local population has room for it.
		if (LocalAnimalPopulation.canAdd(level, child.position(), child))
			super.finalizeSpawnChildFromBreeding(level, partner, child);
	}

	/**
	 * Any player interaction first interrupts a running duck activity. A non-null egg result ends
	 * the interaction before the vanilla handling runs.
	 */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// Egg interactions are handled before the vanilla interaction.
		cancelDuckActivity();
		InteractionResult egg = LocalAnimalPopulation.eggInteraction(
				this, player, hand, child -> onOffspringSpawnedFromEgg(player, child));
		return egg != null ? egg : super.interact(player, hand, location);
	}

	/**
	 * Order matters. Sneaking with an empty hand changes posture. Non-diet items go to vanilla.
	 * Breeding food tries vanilla breeding first, and if the population is full it falls through
	 * to healing. Healing needs missing health and no cooldown. Any other diet food is swallowed
	 * as CONSUME without using the item.
	 */
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		if (!isAlive()) return InteractionResult.PASS;
		cancelDuckActivity();
		ItemStack stack = player.getItemInHand(hand);
		// Sneaking with an empty hand toggles back floating in water or cycles the rest pose.
		if (player.isShiftKeyDown() && stack.isEmpty()) {
			// The otter toggle returns SUCCESS on both sides, but setBackFloating only changes
			// state on the server.
			if (getSpecies() == AnimalSpecies.OTTER && isInWater()) {
				setBackFloating(!isBackFloating());
				return InteractionResult.SUCCESS;
			}
			// The rest pose cycles only on dry ground outside urgent movement. The interaction
			// still reports SUCCESS when nothing changed.
			if (!level().isClientSide() && onGround() && !isInWater() && !urgentMovement()) cycleRestPose();
			return InteractionResult.SUCCESS;
		}
		if (!isDietFood(stack)) return super.mobInteract(player, hand);
		if (getSpecies() == AnimalSpecies.OTTER) setBackFloating(false);
		// Vanilla handling applies when the food can age up the animal, or when an adult has age 0
		// and may fall in love. Only the second case, where canAgeUp is false, is checked against
		// population room.
		if (isBreedingFood(stack) && (canAgeUp() || getAge() == 0 && canFallInLove())) {
			// Breeding is refused when the local population has no room for offspring.
			boolean full = !canAgeUp() && level() instanceof ServerLevel server
					&& !LocalAnimalPopulation.canAddOffspring(this, server);
			if (!full) {
				InteractionResult result = super.mobInteract(player, hand);
				// The eating pose plays only when vanilla actually used the action, and only on
				// the server.
				if (!level().isClientSide() && result.consumesAction()) animateAcceptedFood();
				return result;
			}
			// After the explanation, the method continues to the healing branch, so a full
			// population can still heal a hurt animal.
			LocalAnimalPopulation.explain(player);
		}
		if (getHealth() < getMaxHealth() && getFoodCooldownTicks() == 0) {
			if (!level().isClientSide()) {
				// Server only: use one item, heal 2 points and start the 100-tick cooldown. The
				// client returns SUCCESS without changing state.
				usePlayerItem(player, hand, stack);
				heal(FOOD_HEAL_AMOUNT);
				entityData.set(NEXT_FOOD_TICK, level().getGameTime() + FOOD_COOLDOWN_TICKS);
				playEatingSound();
				animateAcceptedFood();
			}
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.CONSUME;
	}

	/**
	 * Starts the eating animation for accepted food, but only on dry ground and
	 * outside urgent movement.
	 */
	private void animateAcceptedFood() {
		// In water, mid-air or under urgent movement, the food is accepted without an eating pose.
		if (!onGround() || isInWater() || urgentMovement()) return;
		requestEating();
	}

	/**
	 * Only damage accepted by the vanilla check resets state. It ends the duck activity, informs
	 * duck flight and family, stops otter floating and clears any offering. It also forgets
	 * pending eating, snaps the pose to IDLE and blocks natural rest for 600 ticks.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean hurt = super.hurtServer(level, source, amount);
		if (hurt) {
			cancelDuckActivity();
			if (getSpecies() == AnimalSpecies.DUCK) {
				if (duckFlight != null) duckFlight.onAcceptedDamage();
				duckFamily().onAcceptedDamage(source);
			}
			// Any accepted damage ends back floating.
			if (getSpecies() == AnimalSpecies.OTTER) setBackFloating(false);
			clearOffering();
			eatAfterStanding = false;
			setPhase(AnimalPhase.IDLE);
			restCooldown = 600;
		}
		return hurt;
	}

	/**
	 * A player pushing into a resting animal makes it stand up. Other entities do not trigger
	 * this.
	 */
	@Override
	public void push(Entity other) {
		super.push(other);
		if (!level().isClientSide() && other instanceof Player && getPhase().isResting())
			requestStanding();
	}

	/**
	 * Duck helpers run around the vanilla tick on the server: family, flight and activity before
	 * it, family and flight after it. The activity's after hook runs last, after
	 * tickAnimationState, so it sees the phase chosen this tick.
	 */
	@Override
	public void tick() {
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
			duckFamily().beforeServerTick();
			if (duckFlight != null) duckFlight.beforeServerTick();
			duckActivities().beforeServerTick();
		}
		super.tick();
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
			duckFamily().afterServerTick();
			if (duckFlight != null) duckFlight.afterServerTick();
		}
		// An offering in progress is cleared as soon as the animal dies, loses AI, is in water,
		// lava or fire, rides something, is leashed, is a baby or enters a pose that blocks
		// movement.
		if (!level().isClientSide() && getOfferingPhase() != RaccoonOfferingPhase.NONE
				&& (!isAlive() || isNoAi() || isInWater() || isInLava() || isOnFire()
				|| isPassenger() || isLeashed() || isBaby() || getPhase().blocksMovement())) {
			clearOffering();
		}
		// Disabling a species in its config also cancels love mode that had already started.
		if (!level().isClientSide() && !getSpecies().config().isEnabled() && isInLove()) resetLove();
		if (!level().isClientSide() && isAlive() && !isNoAi()) {
			tickWaterPosture();
			tickAnimationState();
		}
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK)
			duckActivities().afterServerTick();
	}

	/**
	 * Runs once per server tick. Water, urgency and riding override everything else and force IDLE
	 * or WALK. Otherwise one branch of the chain applies, in priority order: deferred eating,
	 * falling out of a pose, forced standing, automatic transition, eating end, the stable rest
	 * timer, then a chance to start resting.
	 */
	private void tickAnimationState() {
		if (restCooldown > 0) restCooldown--;
		AnimalPhase phase = getPhase();
		long elapsed = Math.max(0L, level().getGameTime() - getPhaseStartTick());
		if (isInWater() && !isInLava()) {
			eatAfterStanding = false;
			// Keeps at least 200 ticks before any natural rest once the animal leaves water,
			// without shortening a longer cooldown.
			restCooldown = Math.max(restCooldown, 200);
			setPhase(moving() ? AnimalPhase.WALK : AnimalPhase.IDLE);
			return;
		}
		if (urgentMovement() || isPassenger()) {
			eatAfterStanding = false;
			restCooldown = Math.max(restCooldown, 200);
			setPhase(moving() ? AnimalPhase.WALK : AnimalPhase.IDLE);
			return;
		}
		// Drops stale otter or skunk captures once their recovery window has passed, so saves and
		// later rises do not reuse them.
		if (usesOtterRestHistory() && !getOtterRecoveryCaptureData().isEmpty()
				&& !isOtterRestRecoveryActive()) {
			entityData.set(OTTER_RECOVERY_CAPTURE, "");
			entityData.set(OTTER_RISE_CAPTURE, "");
		}
		// Food accepted during otter or skunk recovery is eaten once recovery ends, the animal is
		// in a locomotion phase and it is on the ground.
		if (usesOtterRestHistory() && eatAfterStanding && !isOtterRestRecoveryActive()
				&& OtterRestCapture.isLocomotion(phase) && onGround()) {
			eatAfterStanding = false;
			setPhase(AnimalPhase.EAT_START);
		} else if (!onGround() && phase.blocksMovement() && Math.abs(getDeltaMovement().y) > 0.1) {
			eatAfterStanding = false;
			setPhase(AnimalPhase.IDLE);
		} else if (phase.isResting() && (isLeashed() || isInLove()) && !isStandingUp()) {
			requestStanding();
		} else if (!phase.looping() && elapsed >= getSpecies().durationTicks(phase)) {
			AnimalPhase next = phase.automaticNext();
			if (next == AnimalPhase.IDLE && eatAfterStanding) {
				eatAfterStanding = false;
				next = AnimalPhase.EAT_START;
			}
			setPhase(next);
		} else if (phase == AnimalPhase.EAT && elapsed >= getSpecies().durationTicks(phase)) {
			setPhase(AnimalPhase.EAT_END);
		} else if (phase.isStableRest()) {
			if (--restTicksLeft <= 0) advanceRest(phase);
		} else if (phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK) {
			// With rest allowed, there is a 1 in 240 chance per tick to start resting. Penguins
			// always fall asleep; species that support grooming groom one time in three; otherwise
			// it is sit or lie with equal odds.
			if (canRest() && random.nextInt(240) == 0) {
				setPhase(getSpecies() == AnimalSpecies.PENGUIN ? AnimalPhase.FALL_ASLEEP
						: getSpecies().supports(AnimalPhase.GROOM) && random.nextInt(3) == 0
						? AnimalPhase.GROOM : random.nextBoolean()
						? AnimalPhase.SIT_DOWN : AnimalPhase.LIE_DOWN);
			} else {
				setPhase(moving() ? AnimalPhase.WALK : AnimalPhase.IDLE);
			}
		}
	}

	/**
	 * Natural rest needs a grown, calm, idle animal on dry ground that is not in love, leashed,
	 * riding, following a path, being tempted, offering, doing a duck activity or recovering from
	 * an otter rest, and whose cooldown has reached 0. Ducks can also be held back by their family
	 * coordinator.
	 */
	private boolean canRest() {
		return (getSpecies() != AnimalSpecies.DUCK || !duckFamily().suppressNaturalRest())
				&& !getDuckActivityState().present()
				&& !isOtterRestRecoveryActive()
				&& getOfferingPhase() == RaccoonOfferingPhase.NONE && restCooldown == 0 && !isBaby()
				&& !isInLove() && !isLeashed() && !isPassenger() && onGround() && !isInWater()
				&& !urgentMovement() && getNavigation().isDone() && !moving()
				&& (temptGoal == null || !temptGoal.isRunning());
	}

	/**
	 * Horizontal speed above 0.02 blocks per tick (0.0004 squared) counts as walking. For example,
	 * 0.01 on each of the two horizontal axes gives 0.0002 and counts as standing.
	 */
	private boolean moving() {
		return getDeltaMovement().horizontalDistanceSqr() > 0.0004;
	}

	/**
	 * Fire, lava, recent hurt time or a running panic goal. Any of these overrides poses, floating
	 * and buoyancy.
	 */
	private boolean urgentMovement() {
		return isOnFire() || isInLava() || hurtTime > 0 || panicGoal != null && panicGoal.isRunning();
	}

	/**
	 * Shared by isImmobile and HoldPoseGoal, so body movement and goal steering are held or
	 * released together.
	 */
	private boolean holdStill() {
		return getPhase().blocksMovement() && onGround() && !isInWater() && !isPassenger()
				&& !urgentMovement();
	}

	@Override
	protected boolean isImmobile() {
		// Rest and eating poses keep the body still on dry ground.
		return super.isImmobile() || holdStill();
	}

	/**
	 * Unsupported phases become IDLE, and re-setting the current phase is a no-op that keeps its
	 * start tick. Otherwise it records the captures and the previous phase, restarts the timeline,
	 * seeds rest duration and halts horizontal motion for blocking poses.
	 */
	private void setPhase(AnimalPhase phase) {
		if (!getSpecies().supports(phase)) phase = AnimalPhase.IDLE;
		AnimalPhase old = getPhase();
		if (old == phase) return;
		long now = level().getGameTime();
		if (usesOtterRestHistory()) {
			// Returning early here leaves PHASE_START_TICK and the previous-phase fields
			// untouched, so the recovery timeline keeps running.
			if (isOtterRestRecoveryActive()) {
				// During recovery, switches between locomotion phases keep the captured rest blend.
				if (OtterRestCapture.isLocomotion(old) && OtterRestCapture.isLocomotion(phase)) {
					entityData.set(PHASE, phase.ordinal());
					return;
				}
				// Other phases are refused until recovery ends; eating is remembered for later.
				if (!OtterRestCapture.isLocomotion(phase)) {
					if (phase.isEating()) eatAfterStanding = true;
					return;
				}
			}
			// Leaving a rest pose straight into locomotion stores a recovery capture, and any
			// other switch clears it. Entering a rise from a non-rise rest stores a rise capture,
			// which is kept while one rise follows another.
			if (old.isResting() && OtterRestCapture.isLocomotion(phase))
				entityData.set(OTTER_RECOVERY_CAPTURE, captureOtterRest(now).encode());
			else entityData.set(OTTER_RECOVERY_CAPTURE, "");
			if (OtterRestCapture.isRise(phase) && old.isResting() && !OtterRestCapture.isRise(old))
				entityData.set(OTTER_RISE_CAPTURE, captureOtterRest(now).encode());
			else if (!OtterRestCapture.isRise(old)) entityData.set(OTTER_RISE_CAPTURE, "");
		}
		if (getSpecies() == AnimalSpecies.BROWN_BEAR) {
			// Within 11 ticks after a bear leaves a rest, switches between IDLE and WALK only
			// change the phase ordinal and keep the start tick and previous phase. Squirrels below
			// do the same within 9 ticks.
			if ((old == AnimalPhase.IDLE || old == AnimalPhase.WALK)
					&& (phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK)
					&& getPreviousPhase().isResting() && now - getPhaseStartTick() < 11L) {
				// Shortly after leaving a rest, idle/walk switches keep the rest blend timeline.
				entityData.set(PHASE, phase.ordinal());
				return;
			}
			// Starting a rise from a rest pose remembers that pose and how far into it the bear
			// was. Any switch that does not come from a rise clears the memory, so it lasts
			// through the rise and the phase right after it.
			if (bearRise(phase) && bearRestOrigin(old)) {
				entityData.set(BEAR_RISE_ORIGIN_PHASE, old.ordinal());
				entityData.set(BEAR_RISE_ORIGIN_SECONDS,
						getSpecies().elapsedSeconds(old, now - getPhaseStartTick()));
			} else if (!bearRise(old)) {
				entityData.set(BEAR_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
				entityData.set(BEAR_RISE_ORIGIN_SECONDS, 0.0F);
			}
		}
		if (getSpecies() == AnimalSpecies.SQUIRREL) {
			if (squirrelLocomotion(old) && squirrelLocomotion(phase)
					&& getPreviousPhase().isResting() && now - getPhaseStartTick() < 9L) {
				entityData.set(PHASE, phase.ordinal());
				return;
			}
			if (squirrelRise(phase) && squirrelRestOrigin(old)) {
				entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, old.ordinal());
				entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS,
						getSpecies().elapsedSeconds(old, now - getPhaseStartTick()));
			} else if (!squirrelRise(old)) {
				entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
				entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS, 0.0F);
			}
		}
		// Previous phase and its elapsed seconds are written before the start tick is reset,
		// because the seconds are computed from the old start tick.
		entityData.set(PREVIOUS_PHASE, old.ordinal());
		entityData.set(PREVIOUS_ELAPSED_SECONDS,
				getSpecies().elapsedSeconds(old, now - getPhaseStartTick()));
		entityData.set(PHASE_START_TICK, now);
		entityData.set(PHASE, phase.ordinal());
		// Stable rests hold for a random time: sleep for 240 to 480 ticks, sitting or lying for
		// 160 to 320 ticks.
		if (phase.isStableRest()) restTicksLeft = phase == AnimalPhase.SLEEP
				? 240 + random.nextInt(241) : 160 + random.nextInt(161);
		// Entering a blocking pose on land outside urgency clears navigation, steering input,
		// speed and horizontal velocity. Vertical velocity is kept so the animal still falls.
		if (phase.blocksMovement() && !urgentMovement() && !isInWater()) {
			getNavigation().stop();
			setXxa(0.0F);
			setZza(0.0F);
			setSpeed(0.0F);
			if (onGround()) setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
		}
		// Returning to IDLE from a blocking pose blocks the next natural rest for 200 to 599
		// ticks.
		if (phase == AnimalPhase.IDLE && old.blocksMovement()) restCooldown = 200 + random.nextInt(400);
	}

	/**
	 * Penguins never enter an eating pose; feeding only makes a resting penguin stand. Resting
	 * animals of other species stand first and eat afterwards through eatAfterStanding.
	 */
	private void requestEating() {
		if (getSpecies() == AnimalSpecies.PENGUIN) {
			if (getPhase().isResting()) requestStanding();
			return;
		}
		if (isOtterRestRecoveryActive()) {
			// Eating starts once the rest recovery has finished.
			eatAfterStanding = true;
			return;
		}
		if (getPhase().isEating()) return;
		if (getPhase().isResting()) {
			eatAfterStanding = true;
			requestStanding();
		} else {
			if (usesOtterRestHistory()) eatAfterStanding = false;
			setPhase(AnimalPhase.EAT_START);
		}
	}

	private boolean isStandingUp() {
		return getPhase() == AnimalPhase.SIT_TO_STAND
				|| getPhase() == AnimalPhase.LIE_TO_STAND
				|| getPhase() == AnimalPhase.WAKE_TO_STAND;
	}

	/**
	 * Chooses the rise that matches the current rest pose. Phases that are not rests fall to IDLE,
	 * and a rise already under way is left alone.
	 */
	private void requestStanding() {
		if (isStandingUp()) return;
		switch (getPhase()) {
			case SLEEP, FALL_ASLEEP -> setPhase(AnimalPhase.WAKE_TO_STAND);
			case SITTING, SIT_DOWN, LIE_TO_SIT -> setPhase(AnimalPhase.SIT_TO_STAND);
			case LYING, LIE_DOWN, SIT_TO_LIE, WAKE_UP -> setPhase(AnimalPhase.LIE_TO_STAND);
			default -> setPhase(AnimalPhase.IDLE);
		}
	}

	/**
	 * Penguins toggle only between walking or idle and sleep. Other species cycle idle or walk to
	 * sitting, sitting to lying, lying to sleep, and sleep to standing, while transitional phases
	 * ignore the request. During otter recovery, nothing changes.
	 */
	private void cycleRestPose() {
		if (getSpecies() == AnimalSpecies.PENGUIN) {
			if (getPhase() == AnimalPhase.IDLE || getPhase() == AnimalPhase.WALK)
				setPhase(AnimalPhase.FALL_ASLEEP);
			else if (getPhase() == AnimalPhase.SLEEP) setPhase(AnimalPhase.WAKE_TO_STAND);
			return;
		}
		if (isOtterRestRecoveryActive()) return;
		eatAfterStanding = false;
		switch (getPhase()) {
			case SITTING -> setPhase(AnimalPhase.SIT_TO_LIE);
			case LYING -> setPhase(AnimalPhase.FALL_ASLEEP);
			case SLEEP -> setPhase(AnimalPhase.WAKE_TO_STAND);
			case IDLE, WALK -> setPhase(AnimalPhase.SIT_DOWN);
			default -> {
			}
		}
	}

	/**
	 * Called when a stable rest's timer runs out. Sitting stands or lies with equal odds; lying
	 * stands, sits or falls asleep with one chance in three each; sleep wakes into lying or stands
	 * up.
	 */
	private void advanceRest(AnimalPhase phase) {
		if (getSpecies() == AnimalSpecies.PENGUIN) {
			setPhase(AnimalPhase.WAKE_TO_STAND);
			return;
		}
		switch (phase) {
			case SITTING -> setPhase(random.nextBoolean()
					? AnimalPhase.SIT_TO_STAND : AnimalPhase.SIT_TO_LIE);
			case LYING -> {
				setPhase(switch (random.nextInt(3)) {
					case 0 -> AnimalPhase.LIE_TO_STAND;
					case 1 -> AnimalPhase.LIE_TO_SIT;
					default -> AnimalPhase.FALL_ASLEEP;
				});
			}
			case SLEEP -> setPhase(random.nextBoolean()
					? AnimalPhase.WAKE_UP : AnimalPhase.WAKE_TO_STAND);
			default -> {
			}
		}
	}

	/**
	 * The phase is saved by animation name with elapsed ticks instead of the absolute start tick,
	 * so loading can rebase it on a different game time. Rise and recovery history is written only
	 * while it can still matter.
	 */
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFamily != null)
			duckFamily.write(output);
		output.putInt("Appearance", getAppearance());
		if (getSpecies() == AnimalSpecies.OTTER) {
			output.putBoolean("BackFloating", isBackFloating());
			output.putInt("WaterPostureTicks", waterPostureTicks);
		}
		output.putString("Phase", getPhase().animationName());
		output.putLong("PhaseElapsed", Math.max(0L, level().getGameTime() - getPhaseStartTick()));
		output.putInt("RestTicksLeft", restTicksLeft);
		output.putInt("RestCooldown", restCooldown);
		output.putBoolean("EatAfterStanding", eatAfterStanding);
		// An otter or skunk entry capture is saved only within the first 4 ticks of a rest, when
		// the blend from the previous phase is still starting.
		if (usesOtterRestHistory() && getPhase().isResting()
				&& level().getGameTime() - getPhaseStartTick() < 4L)
			output.putString("OtterActionEntry", captureOtterRest(level().getGameTime()).encode());
		if (usesOtterRestHistory()
				&& (OtterRestCapture.isRise(getPhase()) || isOtterRestRecoveryActive())) {
			if (!getOtterRiseCaptureData().isEmpty()) output.putString("OtterRiseCapture", getOtterRiseCaptureData());
			if (isOtterRestRecoveryActive())
				output.putString("OtterRecoveryCapture", getOtterRecoveryCaptureData());
		}
		output.putInt("FoodCooldown", getFoodCooldownTicks());
		if (getSpecies() == AnimalSpecies.RACCOON)
			output.putInt("OfferingCooldown", getOfferingCooldownTicks());
		// Because && binds tighter than ||, the bear origin is saved during a rise, or within 11
		// ticks after a rise ended, and only if the stored origin is a rest pose.
		if (getSpecies() == AnimalSpecies.BROWN_BEAR && bearRestOrigin(getBearRiseOriginPhase())
				&& (bearRise(getPhase()) || bearRise(getPreviousPhase())
				&& level().getGameTime() - getPhaseStartTick() < 11L)) {
			output.putString("BearRiseOriginPhase", getBearRiseOriginPhase().animationName());
			output.putFloat("BearRiseOriginSeconds", getBearRiseOriginSeconds());
		}
		// The previous rest phase is saved during a bear rise or within 11 ticks of idle or walk
		// after it. The squirrel branches below use a 9-tick window.
		if (getSpecies() == AnimalSpecies.BROWN_BEAR && getPreviousPhase().isResting()
				&& (bearRise(getPhase()) || (getPhase() == AnimalPhase.IDLE
				|| getPhase() == AnimalPhase.WALK) && level().getGameTime() - getPhaseStartTick() < 11L)) {
			output.putString("BearRecoveryPreviousPhase", getPreviousPhase().animationName());
			output.putFloat("BearRecoveryPreviousSeconds", getPreviousElapsedSeconds());
		}
		if (getSpecies() == AnimalSpecies.SQUIRREL && squirrelRestOrigin(getSquirrelRiseOriginPhase())
				&& (squirrelRise(getPhase()) || squirrelRise(getPreviousPhase())
				&& level().getGameTime() - getPhaseStartTick() < 9L)) {
			output.putString("SquirrelRiseOriginPhase", getSquirrelRiseOriginPhase().animationName());
			output.putFloat("SquirrelRiseOriginSeconds", getSquirrelRiseOriginSeconds());
		}
		if (getSpecies() == AnimalSpecies.SQUIRREL && getPreviousPhase().isResting()
				&& (squirrelRise(getPhase()) || squirrelLocomotion(getPhase())
				&& level().getGameTime() - getPhaseStartTick() < 9L)) {
			output.putString("SquirrelRecoveryPreviousPhase", getPreviousPhase().animationName());
			output.putFloat("SquirrelRecoveryPreviousSeconds", getPreviousElapsedSeconds());
		}
	}

	/**
	 * Rebuilds the synced state from the save and rebases every timeline on the current game time.
	 * Offerings are never restored, and any missing or invalid value falls back to a safe default.
	 */
	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// Duck family links are read back, while flight and activity always restart from their
		// reset state.
		if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
			duckFamily().read(input);
			duckFlight().resetAfterLoad();
			duckActivities().reset();
		}
		entityData.set(OTTER_BACK_FLOATING,
				getSpecies() == AnimalSpecies.OTTER && input.getBooleanOr("BackFloating", false));
		waterPostureTicks = Math.clamp(input.getIntOr("WaterPostureTicks", 160), 1, 280);
		clearOffering();
		// floorMod keeps any stored integer in 0..1; for example 3 and -1 both become 1. Species
		// without sex variants are forced to 0.
		entityData.set(APPEARANCE, getSpecies().hasSexVariants()
				? Math.floorMod(input.getIntOr("Appearance", getAppearance()), 2) : 0);
		AnimalPhase phase = AnimalPhase.fromName(input.getStringOr("Phase", "idle"));
		if (!getSpecies().supports(phase)) phase = AnimalPhase.IDLE;
		long elapsed = Math.max(0L, input.getLongOr("PhaseElapsed", 0L));
		long savedElapsed = elapsed;
		// Looping phases other than EAT wrap the saved elapsed time, and others cap it at one
		// duration. For example, 50 ticks with a 40-tick duration becomes 10 if looping, or 40 if
		// not.
		elapsed = phase.looping() && phase != AnimalPhase.EAT
				? elapsed % getSpecies().durationTicks(phase)
				: Math.min(elapsed, getSpecies().durationTicks(phase));
		// An otter or skunk saved after a full stable-rest duration is pushed one more duration
		// forward, so the reloaded rest stays at or past one full duration instead of counting
		// from near zero.
		if (usesOtterRestHistory() && phase.isStableRest()
				&& savedElapsed >= getSpecies().durationTicks(phase))
			elapsed += getSpecies().durationTicks(phase);
		entityData.set(PHASE, phase.ordinal());
		// The start tick is set back by the rebased elapsed time. For example, 10 elapsed ticks
		// loaded at game time 5000 give a start tick of 4990.
		entityData.set(PHASE_START_TICK, level().getGameTime() - elapsed);
		// With no saved history, the previous phase defaults to the current phase at the same
		// point in time, so a blend has nothing to blend from.
		entityData.set(PREVIOUS_PHASE, phase.ordinal());
		entityData.set(PREVIOUS_ELAPSED_SECONDS, getSpecies().elapsedSeconds(phase, elapsed));
		entityData.set(OTTER_RISE_CAPTURE, "");
		entityData.set(OTTER_RECOVERY_CAPTURE, "");
		if (usesOtterRestHistory()) {
			Optional<OtterRestCapture> entry = OtterRestCapture.decode(input.getStringOr("OtterActionEntry", ""));
			// The entry capture is restored only when the save was taken within 4 ticks of
			// entering the same rest phase it describes.
			if (savedElapsed < 4L && phase.isResting() && entry.isPresent()
					&& entry.get().phase() == phase) {
				entityData.set(PREVIOUS_PHASE, entry.get().previous().ordinal());
				entityData.set(PREVIOUS_ELAPSED_SECONDS, entry.get().previousSeconds());
			}
			Optional<OtterRestCapture> rise = OtterRestCapture.decode(input.getStringOr("OtterRiseCapture", ""))
					.filter(source -> source.phase().isResting() && !OtterRestCapture.isRise(source.phase()));
			Optional<OtterRestCapture> exit = OtterRestCapture.decode(input.getStringOr("OtterRecoveryCapture", ""))
					.filter(source -> source.phase().isResting());
			// Recovery is restored only for a locomotion phase saved within RECOVERY_TICKS, with a
			// capture whose phase is a rest. Otherwise a saved rise restores only the rise
			// capture.
			if (OtterRestCapture.isLocomotion(phase) && savedElapsed < OtterRestCapture.RECOVERY_TICKS
					&& exit.isPresent()) {
				OtterRestCapture source = exit.get();
				entityData.set(OTTER_RECOVERY_CAPTURE, source.encode());
				entityData.set(PREVIOUS_PHASE, source.phase().ordinal());
				entityData.set(PREVIOUS_ELAPSED_SECONDS, source.seconds());
				rise.ifPresent(sourceRise -> entityData.set(OTTER_RISE_CAPTURE, sourceRise.encode()));
			} else if (OtterRestCapture.isRise(phase) && rise.isPresent()) {
				OtterRestCapture source = rise.get();
				entityData.set(OTTER_RISE_CAPTURE, source.encode());
				entityData.set(PREVIOUS_PHASE, source.phase().ordinal());
				entityData.set(PREVIOUS_ELAPSED_SECONDS, source.seconds());
			}
		}
		entityData.set(BEAR_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
		entityData.set(BEAR_RISE_ORIGIN_SECONDS, 0.0F);
		if (getSpecies() == AnimalSpecies.BROWN_BEAR) {
			AnimalPhase origin = AnimalPhase.fromName(input.getStringOr("BearRiseOriginPhase", "idle"));
			float originSeconds = input.getFloatOr("BearRiseOriginSeconds", 0.0F);
			AnimalPhase recovery = AnimalPhase.fromName(input.getStringOr(
					"BearRecoveryPreviousPhase", phase.animationName()));
			float recoverySeconds = input.getFloatOr("BearRecoveryPreviousSeconds",
					getSpecies().elapsedSeconds(phase, elapsed));
			// Bear recovery history is accepted only if it names a supported rest with finite,
			// non-negative seconds, during a rise or within 11 ticks of idle or walk. The seconds
			// are capped at that rest's length.
			if (recovery.isResting() && getSpecies().supports(recovery)
					&& Float.isFinite(recoverySeconds) && recoverySeconds >= 0.0F
					&& (bearRise(phase) || (phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK)
					&& elapsed < 11L)) {
				entityData.set(PREVIOUS_PHASE, recovery.ordinal());
				entityData.set(PREVIOUS_ELAPSED_SECONDS,
						Math.min(recoverySeconds, getSpecies().durationTicks(recovery) / 20.0F));
			}
			// The bear origin must be a rest with seconds inside its own duration. It is kept
			// during a rise, or in idle or walk when the restored previous phase is a rise.
			if (bearRestOrigin(origin) && Float.isFinite(originSeconds) && originSeconds >= 0.0F
					&& originSeconds < getSpecies().durationTicks(origin) / 20.0F
					&& (bearRise(phase) || ((phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK)
					&& bearRise(recovery)))) {
				entityData.set(BEAR_RISE_ORIGIN_PHASE, origin.ordinal());
				entityData.set(BEAR_RISE_ORIGIN_SECONDS, originSeconds);
			}
		}
		entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
		entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS, 0.0F);
		if (getSpecies() == AnimalSpecies.SQUIRREL) {
			AnimalPhase origin = AnimalPhase.fromName(input.getStringOr("SquirrelRiseOriginPhase", "idle"));
			float originSeconds = input.getFloatOr("SquirrelRiseOriginSeconds", 0.0F);
			AnimalPhase recovery = AnimalPhase.fromName(input.getStringOr(
					"SquirrelRecoveryPreviousPhase", phase.animationName()));
			float recoverySeconds = input.getFloatOr("SquirrelRecoveryPreviousSeconds",
					getSpecies().elapsedSeconds(phase, elapsed));
			// Squirrels use the same checks as bears, but measure the 9-tick window with the
			// elapsed time as saved rather than the rebased value.
			if (recovery.isResting() && getSpecies().supports(recovery)
					&& Float.isFinite(recoverySeconds) && recoverySeconds >= 0.0F
					&& (squirrelRise(phase) || squirrelLocomotion(phase)
					&& savedElapsed < 9L)) {
				entityData.set(PREVIOUS_PHASE, recovery.ordinal());
				entityData.set(PREVIOUS_ELAPSED_SECONDS,
						Math.min(recoverySeconds, getSpecies().durationTicks(recovery) / 20.0F));
			}
			if (squirrelRestOrigin(origin) && Float.isFinite(originSeconds)
					&& originSeconds >= 0.0F
					&& originSeconds < getSpecies().durationTicks(origin) / 20.0F
					&& (squirrelRise(phase) || squirrelLocomotion(phase)
					&& squirrelRise(recovery) && savedElapsed < 9L)) {
				entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, origin.ordinal());
				entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS, originSeconds);
			}
		}
		// Saved rest counters are clamped: rest time to 1..2400 ticks, cooldown to 0..2400 ticks.
		// The defaults are 240 and 200.
		restTicksLeft = Math.clamp(input.getIntOr("RestTicksLeft", 240), 1, 2400);
		restCooldown = Math.clamp(input.getIntOr("RestCooldown", 200), 0, 2400);
		// A pending meal survives loading only in a rest phase, or for otters and skunks in a
		// locomotion phase, where something can still trigger it.
		eatAfterStanding = (phase.isResting() || usesOtterRestHistory()
				&& OtterRestCapture.isLocomotion(phase))
				&& input.getBooleanOr("EatAfterStanding", false);
		// Offering and food cooldowns are stored as remaining ticks and turned back into absolute
		// deadlines. A missing offering cooldown starts a full configured wait.
		nextOfferingTick = level().getGameTime()
				+ Math.clamp(input.getIntOr("OfferingCooldown",
				RaccoonFoodConfig.cooldownTicks()), 0, 24 * 60 * 60 * 20);
		int foodCooldown = Math.clamp(input.getIntOr("FoodCooldown", 0), 0, FOOD_COOLDOWN_TICKS);
		entityData.set(NEXT_FOOD_TICK, level().getGameTime() + foodCooldown);
	}

	/** Red pandas stroll slower than other species, and their babies slower still. */
	public double casualStrollSpeed() {
		// Any other species uses 0.8, which matches the speed of the standard stroll goals.
		return getSpecies() == AnimalSpecies.RED_PANDA ? isBaby() ? 0.42 : 0.5 : 0.8;
	}

	/**
	 * Claims movement, look and jump whenever holdStill is true, keeping every lower-priority goal
	 * from steering or turning the animal.
	 */
	private final class HoldPoseGoal extends Goal {
		private HoldPoseGoal() {
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		@Override
		public boolean canUse() {
			return holdStill();
		}

		@Override
		public boolean canContinueToUse() {
			return holdStill();
		}

		@Override
		public void start() {
			getNavigation().stop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		/**
		 * Stopping navigation and zeroing input every tick catches anything that started movement
		 * since the last tick.
		 */
		@Override
		public void tick() {
			getNavigation().stop();
			setXxa(0.0F);
			setZza(0.0F);
			setSpeed(0.0F);
		}
	}

	/**
	 * The superclass is built with speed 0.5, but start sends navigation at the age-dependent
	 * casual speed instead.
	 */
	private final class RedPandaCasualStrollGoal extends WaterAvoidingRandomStrollGoal {
		private boolean startedBaby;

		private RedPandaCasualStrollGoal() {
			super(FriendlyAnimal.this, 0.5);
		}

		@Override
		public void start() {
			startedBaby = isBaby();
			getNavigation().moveTo(wantedX, wantedY, wantedZ, casualStrollSpeed());
		}

		/**
		 * If the panda grows up or becomes a baby during a stroll, the speed of the current path
		 * is updated without choosing a new target.
		 */
		@Override
		public void tick() {
			if (startedBaby != isBaby()) {
				startedBaby = isBaby();
				getNavigation().setSpeedModifier(casualStrollSpeed());
			}
		}
	}

	/**
	 * Babies of species other than ducks walk toward the nearest living adult of their species
	 * found within 8 blocks horizontally and 4 vertically.
	 */
	private final class SpeciesFollowParentGoal extends Goal {
		private FriendlyAnimal parent;
		private int nextPathTick;

		private SpeciesFollowParentGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			if (!isBaby()) return false;
			parent = null;
			double nearest = Double.MAX_VALUE;
			for (FriendlyAnimal candidate : level().getEntitiesOfClass(FriendlyAnimal.class,
					getBoundingBox().inflate(8.0, 4.0, 8.0), animal -> animal != FriendlyAnimal.this
							&& animal.isAlive() && !animal.isBaby() && animal.getSpecies() == getSpecies())) {
				double distance = distanceToSqr(candidate);
				if (distance < nearest) {
					parent = candidate;
					nearest = distance;
				}
			}
			// Starts only when that adult is at least 3 blocks away (9 squared). A baby already
			// close to its parent stays put.
			return parent != null && nearest >= 9.0;
		}

		@Override
		public boolean canContinueToUse() {
			// Keeps following between 3 and 16 blocks (9 and 256 squared). A parent that dies or
			// gets farther away ends the goal, and a new search picks a parent next time.
			return isBaby() && parent != null && parent.isAlive()
					&& distanceToSqr(parent) >= 9.0 && distanceToSqr(parent) <= 256.0;
		}

		@Override
		public void start() {
			nextPathTick = 0;
		}

		@Override
		public void stop() {
			parent = null;
		}

		@Override
		public void tick() {
			// Re-paths to the parent's current position at intervals of adjustedTickDelay(10)
			// ticks, at 1.1 times normal speed.
			if (--nextPathTick <= 0 && parent != null) {
				nextPathTick = adjustedTickDelay(10);
				getNavigation().moveTo(parent, 1.1);
			}
		}
	}
}
