/*
 * Runs every species of the mod's passive animals through one entity class, branching on the
 * AnimalSpecies handed to the constructor. On the server, tickAnimationState picks an animation
 * phase each tick and setPhase commits it. The phase is published as synched data with its start
 * tick, the previous phase and that phase's elapsed seconds, so clients can blend between poses.
 * Feeding, breeding, sneak-clicks and damage all feed into the same phase machine through
 * requestEating, requestStanding, cycleRestPose and a reset to IDLE. Duck, owl and otter helpers
 * are built lazily and hooked into tick, travel, removal and load. Saving stores the phase as a
 * name plus elapsed ticks, and loading rebuilds the rise and recovery history from those entries.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.sound.FriendlyAnimalSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.LivingEntity;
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

/**
 * State lives in two places. Plain fields (rest timers, cooldowns, lazily built helpers) exist
 * only on the side that sets them. Entity data accessors are synced so clients can read phase,
 * offering and species-specific posture for rendering.
 */
public final class FriendlyAnimal extends Animal {
    /**
     * Built on first use by traits(). Saving writes a zero defense cooldown while it is still
     * null.
     */
    private AnimalTraits traits;
    private HabitatInterestGoal habitatInterest;
    private AnimalPersonality personality;
    /**
     * Lazily creates the traits helper. registerGoals, hurtServer or readAdditionalSaveData may be
     * the first caller.
     */
    AnimalTraits traits() {
        if (traits == null) traits = new AnimalTraits(this);
        return traits;
    }

    /**
     * Clears any pending eat and drops to IDLE through setPhase. Also pushes the next natural rest
     * 600 ticks (30 seconds) away, since canRest needs restCooldown at zero.
     */
    void personalityEscape() { eatAfterStanding = false; setPhase(AnimalPhase.IDLE); restCooldown = 600; }

    /**
     * Gate for the habitat interest goal: an enabled, adult, idle-capable animal standing on dry
     * ground, free of leash, vehicle and love mode. personalityCalm adds the panic, blocking-pose
     * and temptation checks.
     */
    private boolean habitatReady() { return isAlive() && !isNoAi() && getSpecies().config().isEnabled() && !isBaby() && onGround() && !isInWater() && !isLeashed() && !isPassenger() && !isInLove() && personalityCalm(); }

    /**
     * Created lazily. mobInteract and hurtServer only interrupt an existing personality, so an
     * interaction or hit does not build one by itself.
     */
    public AnimalPersonality personality() {
        if (personality == null) personality = new AnimalPersonality(this);
        return personality;
    }

    /**
     * True when nothing urgent is happening, the current phase does not pin the animal in place,
     * and no player is tempting it with food.
     */
    boolean personalityCalm() { return !urgentMovement() && !getPhase().blocksMovement() && (temptGoal == null || !temptGoal.isRunning()); }

    /**
     * setPhase runs first and may already pick a random stable-rest length. The assignment after
     * it replaces that length with the caller's tick count.
     */
    void personalityPose(AnimalPhase phase, int ticks) { eatAfterStanding = false; setPhase(phase); restTicksLeft = ticks; }

    /**
     * Routes through requestStanding so a resting animal plays the matching rise transition
     * instead of snapping to IDLE.
     */
    void personalityWake() { eatAfterStanding = false; requestStanding(); restCooldown = 600; }

    /**
     * Health points restored per healing feed; in vanilla terms 2.0 is one heart.
     */
    public static final float FOOD_HEAL_AMOUNT = 2.0F;
    /**
     * Ticks between healing feeds: 100 ticks is 5 seconds at 20 ticks per second.
     */
    public static final int FOOD_COOLDOWN_TICKS = 100;

    /**
     * Absolute game tick from which healing by food is allowed again. getFoodCooldownTicks turns
     * it into remaining ticks.
     */
    private static final EntityDataAccessor<Long> NEXT_FOOD_TICK =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    /**
     * 0 or 1 for species with sex variants, otherwise 0. compatibleBreedingSex compares it between
     * partners.
     */
    private static final EntityDataAccessor<Integer> APPEARANCE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    /**
     * AnimalPhase ordinal. Together with PHASE_START_TICK it gives elapsed ticks as game time
     * minus start.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> PHASE_START_TICK =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    /**
     * Snapshot of the phase being left and how far it had run, in species-mapped seconds, written
     * on every full transition in setPhase.
     */
    private static final EntityDataAccessor<Integer> PREVIOUS_PHASE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PREVIOUS_ELAPSED_SECONDS =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.FLOAT);
    /**
     * Raccoon offering state: phase ordinal, the tick it started and the item shown.
     */
    private static final EntityDataAccessor<Integer> OFFERING_PHASE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> OFFERING_START =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<ItemStack> OFFERING_ITEM =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Rest phase a brown bear was in when a rise began, and its progress in seconds. IDLE and zero
     * mean no recorded origin.
     */
    private static final EntityDataAccessor<Integer> BEAR_RISE_ORIGIN_PHASE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAR_RISE_ORIGIN_SECONDS =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.FLOAT);
    /**
     * Same rise-origin record as the bear pair, kept separately for squirrels with their own time
     * window.
     */
    private static final EntityDataAccessor<Integer> SQUIRREL_RISE_ORIGIN_PHASE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SQUIRREL_RISE_ORIGIN_SECONDS =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> OTTER_BACK_FLOATING =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.BOOLEAN);
    /**
     * Encoded OtterRestCapture strings used by otters and skunks. The empty string means no
     * capture is held.
     */
    private static final EntityDataAccessor<String> OTTER_RISE_CAPTURE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OTTER_RECOVERY_CAPTURE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.STRING);
    /**
     * Duck activity as ordinal, start tick and cancel tick. The cancel tick starts at -1 rather
     * than 0.
     */
    private static final EntityDataAccessor<Integer> DUCK_ACTIVITY =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DUCK_ACTIVITY_START =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> DUCK_ACTIVITY_CANCEL =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    /**
     * Duck flight phase ordinal and its start tick, read back through DuckFlightState.fromNetwork.
     */
    private static final EntityDataAccessor<Integer> DUCK_FLIGHT =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DUCK_FLIGHT_START =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);

    /**
     * Countdown until an otter toggles back floating. Reset by setBackFloating and
     * tickWaterPosture.
     */
    private int waterPostureTicks = 160;
    /**
     * Overridden methods called while the superclass constructor runs see this field as null,
     * which is why getSpecies falls back to the entity type.
     */
    private final AnimalSpecies species;
    /**
     * Kept so urgentMovement, owl checks and calm checks can ask whether the goal is running. Null
     * until registerGoals assigns them, hence the null checks.
     */
    private PanicGoal panicGoal;
    private TemptGoal temptGoal;
    /**
     * Lazily created duck helpers. duckFlight and duckActivityGoal can still be null in several
     * hooks, so those callers check first.
     */
    private DuckFamilyCoordinator duckFamily;
    private DuckActivityGoal duckActivityGoal;
    private DuckFlightController duckFlight;
    /**
     * Absolute game tick before which the raccoon offering is on cooldown. Not synced.
     */
    private long nextOfferingTick;
    /**
     * Ticks left in a stable rest pose before advanceRest picks the next pose.
     */
    private int restTicksLeft;
    /**
     * Ticks until a natural rest may start. canRest requires it to be exactly 0.
     */
    private int restCooldown;
    /**
     * Deferred eat request, consumed when a rise ends in IDLE or, for otters and skunks, when
     * locomotion resumes after the recovery window.
     */
    private boolean eatAfterStanding;

    /**
     * Owl pose as a string name with its start tick, plus the previous pose and start for
     * blending.
     */
    private static final EntityDataAccessor<String> OWL_POSE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> OWL_POSE_START =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> OWL_PREVIOUS_POSE =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> OWL_PREVIOUS_START =
            SynchedEntityData.defineId(FriendlyAnimal.class, EntityDataSerializers.LONG);
    private OwlActivityController owlActivity;
    /**
     * Set once the entity has been given a real level callback, and carried across restoreFrom for
     * the same species.
     */
    private boolean previouslyJoinedWorld;

    /**
     * Only the server rolls the appearance and stamps the phase start, since clients receive both
     * through synced data. The remaining setup runs on both sides.
     */
    public FriendlyAnimal(EntityType<? extends FriendlyAnimal> entityType, Level level, AnimalSpecies species) {
        super(entityType, level);
        this.species = Objects.requireNonNull(species, "species");
        if (!level.isClientSide()) {
            // nextInt(2) yields 0 or 1, the two sex variants.
            entityData.set(APPEARANCE, species.hasSexVariants() ? random.nextInt(2) : 0);
            entityData.set(PHASE_START_TICK, level.getGameTime());
        }
        // Starts the offering cooldown from config at spawn, so a new raccoon cannot offer
        // straight away.
        nextOfferingTick = level.getGameTime() + RaccoonFoodConfig.cooldownTicks();
        // 200 + nextInt(400) gives 200 to 599 ticks before the first natural rest.
        restCooldown = 200 + random.nextInt(400);
        getNavigation().setCanFloat(true);
        // A zero water malus lets semi-aquatic species path through water as freely as over land.
        if (species.isSemiAquatic()) setPathfindingMalus(PathType.WATER, 0.0F);
    }

    /**
     * Health and speed come from the species. Follow range is 16 blocks and tempt range 10 blocks
     * for every species.
     */
    public static AttributeSupplier.Builder createAttributes(AnimalSpecies species) {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, species.maxHealth())
                .add(Attributes.MOVEMENT_SPEED, species.movementSpeed())
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.TEMPT_RANGE, 10.0);
    }

    /**
     * Baby-only render scale per species. Adults, and babies of unlisted species, use the vanilla
     * scale.
     */
    @Override
    public float getAgeScale() {
        if (isBaby() && getSpecies() == AnimalSpecies.OWL) return 0.81F;
        if (isBaby() && getSpecies() == AnimalSpecies.OPOSSUM) return 0.76F;
        if (isBaby() && getSpecies() == AnimalSpecies.SEAL) return 0.62F;
        if (isBaby() && getSpecies() == AnimalSpecies.SQUIRREL) return 0.70F;
        if (isBaby() && getSpecies() == AnimalSpecies.DEER) return 0.62F;
        if (isBaby() && getSpecies() == AnimalSpecies.OTTER) return 0.60F;
        if (isBaby() && getSpecies() == AnimalSpecies.DUCK) return 0.53F;
        if (isBaby() && getSpecies() == AnimalSpecies.PENGUIN) return 0.55F;
        if (isBaby() && getSpecies() == AnimalSpecies.SKUNK) return 0.63F;
        if (isBaby() && getSpecies() == AnimalSpecies.BROWN_BEAR) return 0.54F;
        return super.getAgeScale();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Baby brown bears get a fixed box 0.80 wide and 1.06 tall with eyes at 0.77, instead of
        // the type's default dimensions.
        if (getSpecies() == AnimalSpecies.BROWN_BEAR && isBaby())
            return EntityDimensions.scalable(0.80F, 1.06F).withEyeHeight(0.77F);
        return super.getDefaultDimensions(pose);
    }

    /**
     * Padding added around the hitbox when targeting. Listed species use fixed values, split by
     * age for most. Others use the RefitVisualBounds envelope for species id, age and appearance,
     * falling back to vanilla when none exists.
     */
    @Override
    public float getPickRadius() {
        if (getSpecies() == AnimalSpecies.SQUIRREL) return 0.12F;
        if (getSpecies() == AnimalSpecies.BROWN_BEAR) return isBaby() ? 0.10F : 0.18F;
        if (getSpecies() == AnimalSpecies.OTTER) return isBaby() ? 0.17F : 0.29F;
        if (getSpecies() == AnimalSpecies.DUCK) return isBaby() ? 0.13F : 0.22F;
        if (getSpecies() == AnimalSpecies.PENGUIN) return isBaby() ? 0.12F : 0.20F;
        if (getSpecies() == AnimalSpecies.SKUNK) return isBaby() ? 0.18F : 0.25F;
        RefitVisualBounds.Envelope refit = RefitVisualBounds.forVariant(getSpecies().id(), isBaby(), getAppearance());
        return refit != null ? refit.pickPadding() : super.getPickRadius();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Stays quiet while a pose pins the animal or a raccoon offering is running; returning
        // null plays no ambient sound.
        return !getPhase().blocksMovement() && getOfferingPhase() == RaccoonOfferingPhase.NONE
                ? FriendlyAnimalSounds.ambient(getSpecies()) : null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return FriendlyAnimalSounds.hurt(getSpecies());
    }

    @Override
    protected SoundEvent getDeathSound() { return FriendlyAnimalSounds.death(getSpecies()); }

    /**
     * Volume per species. Only baby brown bears differ by age; 0.65 is the default.
     */
    @Override
    protected float getSoundVolume() {
        if (getSpecies() == AnimalSpecies.SQUIRREL) return 0.40F;
        if (getSpecies() == AnimalSpecies.DEER) return 0.50F;
        if (getSpecies() == AnimalSpecies.OTTER || getSpecies() == AnimalSpecies.DUCK
                || getSpecies() == AnimalSpecies.SKUNK) return 0.45F;
        if (getSpecies() == AnimalSpecies.BROWN_BEAR && isBaby()) return 0.48F;
        return 0.65F;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ticks between ambient-sound chances: 800 for the quieter listed and semi-aquatic
        // species, 600 for the rest.
        return getSpecies() == AnimalSpecies.RED_PANDA || getSpecies() == AnimalSpecies.SQUIRREL
                || getSpecies() == AnimalSpecies.DEER || getSpecies().isSemiAquatic()
                || getSpecies() == AnimalSpecies.SKUNK ? 800 : 600;
    }

    /**
     * Lower priority numbers win. Goals sharing control flags cannot run alongside a
     * higher-priority goal that holds them.
     */
    @Override
    protected void registerGoals() {
        // Seals also skip the FloatGoal below; their in-water motion comes from SealSurfaceMotion
        // in travel.
        if (getSpecies() == AnimalSpecies.SEAL) goalSelector.addGoal(6, personality().socialRestGoal());
        if (getSpecies() == AnimalSpecies.DEER) goalSelector.addGoal(2, traits().alarmGoal());
        // Only three species get a habitat interest. Others leave habitatInterest null, which
        // canRest checks before asking whether it is active.
        HabitatInterestGoal.Kind interest = switch (getSpecies()) {
            case BROWN_BEAR -> HabitatInterestGoal.Kind.FISH_WATCH;
            case RED_PANDA -> HabitatInterestGoal.Kind.SHADE;
            case PENGUIN -> HabitatInterestGoal.Kind.HUDDLE;
            default -> null;
        };
        if (interest != null) {
            // habitatReady gates the goal. The second lambda drops the animal into FALL_ASLEEP and
            // fixes that rest at 300 ticks whenever the goal invokes it.
            habitatInterest = new HabitatInterestGoal(this, interest, this::habitatReady, () -> personalityPose(AnimalPhase.FALL_ASLEEP, 300));
            goalSelector.addGoal(6, habitatInterest);
        }
        if (getSpecies() != AnimalSpecies.SEAL) goalSelector.addGoal(0, new FloatGoal(this));
        if (getSpecies() == AnimalSpecies.OWL) goalSelector.addGoal(6, owlActivity().goal());
        // Stored so urgentMovement can poll it. Ducks use the family panic goal, other species
        // vanilla panic at 1.7 times speed.
        panicGoal = getSpecies() == AnimalSpecies.DUCK
                ? DuckFamilyGoals.panic(this)
                : new PanicGoal(this, 1.7);
        goalSelector.addGoal(1, panicGoal);
        // Priority 2 and the MOVE, LOOK and JUMP flags let it lock out breeding, tempting,
        // following and strolling while holdStill is true.
        goalSelector.addGoal(2, new HoldPoseGoal());
        goalSelector.addGoal(3, new BreedGoal(this, 1.0));
        // Tempts with any diet food, not only breeding food. The false flag means sudden player
        // movement does not scare the animal off.
        temptGoal = new TemptGoal(this, 1.15, this::isDietFood, false);
        goalSelector.addGoal(4, temptGoal);
        goalSelector.addGoal(5, getSpecies() == AnimalSpecies.DUCK
                ? DuckFamilyGoals.follow(this)
                : new SpeciesFollowParentGoal());
        if (getSpecies() == AnimalSpecies.DUCK)
            goalSelector.addGoal(6, DuckFamilyGoals.waitForYoung(this));
        // Registered for every species.
        goalSelector.addGoal(6, new RaccoonFoodOfferingGoal(this));
        if (getSpecies() == AnimalSpecies.DUCK) goalSelector.addGoal(7, duckActivities());
        // Ducks stroll at priority 8 with the family stroll. Red pandas use the casual stroll,
        // semi-aquatic species the surface stroll, and everyone else a land stroll gated for owls.
        goalSelector.addGoal(getSpecies() == AnimalSpecies.DUCK ? 8 : 7,
                getSpecies() == AnimalSpecies.DUCK
                        ? DuckFamilyGoals.stroll(this)
                : getSpecies() == AnimalSpecies.RED_PANDA
                        ? new RedPandaCasualStrollGoal()
                : getSpecies().isSemiAquatic() ? new SurfaceWaterStrollGoal(this, 0.8)
                        : new WaterAvoidingRandomStrollGoal(this, 0.8) {
                    // Owls only wander on land after dark.
                    @Override public boolean canUse() { return (getSpecies() != AnimalSpecies.OWL || !level().isBrightOutside()) && super.canUse(); }
                    @Override public boolean canContinueToUse() { return (getSpecies() != AnimalSpecies.OWL || !level().isBrightOutside()) && super.canContinueToUse(); }
                });
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /**
     * Also called while the superclass constructor runs, so the species comes from the getSpecies
     * fallback. Otters and ducks get their own surface navigation, other semi-aquatic species
     * amphibious navigation.
     */
    @Override protected PathNavigation createNavigation(Level level) {
        if (getSpecies() == AnimalSpecies.OTTER) return new OtterSurfaceNavigation(this, level);
        if (getSpecies() == AnimalSpecies.DUCK) return new DuckSurfaceNavigation(this, level);
        return getSpecies().isSemiAquatic()
                ? new AmphibiousPathNavigation(this, level) : super.createNavigation(level);
    }

    /**
     * Server-only species adjustments run before vanilla travel, in order: owl controller, seal
     * surface motion, otter and duck buoyancy, then duck flight.
     */
    @Override
    public void travel(Vec3 input) {
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.OWL && owlActivity != null) {
            // When the owl controller handles movement itself, vanilla travel is skipped for this
            // tick.
            if (owlActivity.travel()) return;
            // Zeroes input and horizontal velocity but keeps vertical speed, so the owl still
            // falls or lands while holding its spot.
            if (owlActivity.holdsGround()) { input = Vec3.ZERO; setDeltaMovement(0.0, getDeltaMovement().y, 0.0); }
        }
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.SEAL && isAlive() && !isNoAi()
                && isInWater() && !isPassenger() && !isNoGravity()) SealSurfaceMotion.apply(this);
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.OTTER && isAlive()
                && !isNoAi() && isInWater() && !isInLava() && !isPassenger() && !urgentMovement())
            OtterSurfaceBuoyancy.apply(this);
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && isAlive()
                && !isNoAi() && !isNoGravity() && isInWater() && !isInLava() && !isPassenger()
                && !urgentMovement()) DuckSurfaceBuoyancy.apply(this);
        // While the flight controller reports it is driving, AI steering input is dropped before
        // vanilla movement.
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK
                && duckFlight != null && duckFlight.applyBeforeTravel()) input = Vec3.ZERO;
        super.travel(input);
    }

    /**
     * Every accessor declared above must get a default here before entityData can read or write
     * it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Owl poses start as "idle" at tick 0; readAdditionalSaveData restamps them with the
        // current game time.
        builder.define(OWL_POSE, "idle"); builder.define(OWL_POSE_START, 0L);
        builder.define(OWL_PREVIOUS_POSE, "idle"); builder.define(OWL_PREVIOUS_START, 0L);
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
        // The cancel tick defaults to -1, unlike the other duck ticks, which start at 0.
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
     * Lazily creates the owl controller; travel and onRemovedFromLevel use the field directly and
     * check it for null.
     */
    private OwlActivityController owlActivity() { if (owlActivity == null) owlActivity = new OwlActivityController(this); return owlActivity; }
    public String owlPose() { return entityData.get(OWL_POSE); }
    public long owlPoseStartedAt() { return entityData.get(OWL_POSE_START); }
    public String owlPreviousPose() { return entityData.get(OWL_PREVIOUS_POSE); }
    public long owlPreviousPoseStartedAt() { return entityData.get(OWL_PREVIOUS_START); }
    /**
     * Server-side and owl-only. Setting the current pose again does nothing, so its start tick is
     * not restarted. The old pose and start are copied into the previous slots before being
     * overwritten.
     */
    void setOwlPose(String pose) {
        if (level().isClientSide() || getSpecies() != AnimalSpecies.OWL || pose.equals(owlPose())) return;
        entityData.set(OWL_PREVIOUS_POSE, owlPose());
        entityData.set(OWL_PREVIOUS_START, owlPoseStartedAt());
        entityData.set(OWL_POSE, pose);
        entityData.set(OWL_POSE_START, level().getGameTime());
    }
    boolean owlPanicking() { return panicGoal != null && panicGoal.isRunning(); }
    /**
     * True while the tempt goal runs, or when any non-spectator player within 10 blocks (100
     * squared) holds diet food in either hand and is in line of sight.
     */
    boolean owlTempted() {
        if (temptGoal != null && temptGoal.isRunning()) return true;
        return level().players().stream().anyMatch(player -> !player.isSpectator()
                && distanceToSqr(player) <= 100.0 && (isDietFood(player.getMainHandItem())
                || isDietFood(player.getOffhandItem())) && hasLineOfSight(player));
    }
    /**
     * Owls take no fall damage. Short-circuiting skips the vanilla call entirely for them.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        return getSpecies() != AnimalSpecies.OWL
                && super.causeFallDamage(fallDistance, damageMultiplier, source);
    }

    /**
     * Falls back to mapping the entity type while the constructor has not yet assigned species.
     */
    public AnimalSpecies getSpecies() { return species != null ? species : AnimalSpecies.fromType(getType()); }

    /**
     * Throws on the client or for non-ducks, so every caller checks side and species first.
     */
    DuckFamilyCoordinator duckFamily() {
        if (level().isClientSide() || getSpecies() != AnimalSpecies.DUCK)
            throw new IllegalStateException("Family coordination is server-side and duck-only");
        if (duckFamily == null) duckFamily = new DuckFamilyCoordinator(this);
        return duckFamily;
    }

    /**
     * Lazily created with no side or species guard; callers do those checks themselves.
     */
    DuckFlightController duckFlight() { if (duckFlight == null) duckFlight = new DuckFlightController(this); return duckFlight; }
    /**
     * Babies and non-ducks report NONE whatever the synced fields hold.
     */
    public DuckFlightState getDuckFlightState() {
        return getSpecies() == AnimalSpecies.DUCK && !isBaby() ? DuckFlightState.fromNetwork(
                entityData.get(DUCK_FLIGHT), entityData.get(DUCK_FLIGHT_START)) : DuckFlightState.NONE;
    }
    void setDuckFlightState(DuckFlightState state) {
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            entityData.set(DUCK_FLIGHT_START, state.started());
            entityData.set(DUCK_FLIGHT, state.phase().ordinal());
        }
    }

    private DuckActivityGoal duckActivities() {
        if (duckActivityGoal == null) duckActivityGoal = new DuckActivityGoal(this);
        return duckActivityGoal;
    }
    /**
     * Non-ducks report NONE, which canRest relies on through present().
     */
    public DuckActivityState getDuckActivityState() {
        return getSpecies() == AnimalSpecies.DUCK ? DuckActivityState.fromNetwork(
                entityData.get(DUCK_ACTIVITY), entityData.get(DUCK_ACTIVITY_START),
                entityData.get(DUCK_ACTIVITY_CANCEL)) : DuckActivityState.NONE;
    }
    void setDuckActivityState(DuckActivityState state) {
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            entityData.set(DUCK_ACTIVITY_START, state.started());
            entityData.set(DUCK_ACTIVITY_CANCEL, state.cancelled());
            entityData.set(DUCK_ACTIVITY, state.activity().ordinal());
        }
    }
    /**
     * Calm means in IDLE for at least 12 ticks, with no urgent movement and no running tempt goal.
     */
    boolean duckActivityBaseIsCalm() { return getPhase() == AnimalPhase.IDLE
            && level().getGameTime() - getPhaseStartTick() >= 12
            && !urgentMovement() && (temptGoal == null || !temptGoal.isRunning()); }
    /**
     * Does nothing until the duck activity goal has been created.
     */
    private void cancelDuckActivity() {
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckActivityGoal != null)
            duckActivityGoal.cancel();
    }

    /**
     * Checks side, species and age before calling duckFamily(). That call throws on the client or
     * for non-ducks, so the short-circuit order matters.
     */
    public boolean canOrdinaryDuckFlight() {
        return getSpecies() == AnimalSpecies.DUCK && !level().isClientSide() && isAlive() && !isRemoved()
                && !isBaby() && !isNoAi() && !isPassenger() && !isLeashed() && duckFamily().canOrdinaryFlight();
    }
    @Override public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) duckFamily().onAddedToLevel();
    }
    /**
     * When a duckling grows up, the existing flight, activity and family helpers are reset or
     * notified. Helpers never created are skipped.
     */
    @Override protected void ageBoundaryReached() {
        super.ageBoundaryReached();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFlight != null) {
            duckFlight.resetAfterLoad();
        }
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckActivityGoal != null) {
            duckActivityGoal.reset();
        }
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFamily != null)
            duckFamily.onAgeBoundaryReached();
    }
    /**
     * Owl and duck helpers are reset before the vanilla removal runs.
     */
    @Override public void onRemovedFromLevel() {
        if (getSpecies() == AnimalSpecies.OWL && owlActivity != null) owlActivity.resetAfterLoad();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            if (duckFlight != null) duckFlight.resetAfterLoad();
            if (duckFamily != null) duckFamily.onRemovedFromLevel(getRemovalReason());
            if (duckActivityGoal != null) duckActivityGoal.reset();
        }
        super.onRemovedFromLevel();
    }
    public int getAppearance() { return entityData.get(APPEARANCE); }
    /**
     * Always false for non-otters, whatever the synced flag holds.
     */
    public boolean isBackFloating() {
        return getSpecies() == AnimalSpecies.OTTER && entityData.get(OTTER_BACK_FLOATING);
    }
    /**
     * Floating needs surface water: in water but not submerged, not in lava, not riding and not
     * fleeing.
     */
    public boolean canBackFloat() {
        return getSpecies() == AnimalSpecies.OTTER && isAlive() && isInWater()
                && !isUnderWater() && !isInLava() && !isPassenger() && !urgentMovement();
    }
    /**
     * The stored flag is ANDed with canBackFloat, so a request that cannot be honoured quietly
     * stores false. The timer is reset either way: 120 to 200 ticks when asked to float, 160 to
     * 280 otherwise.
     */
    public void setBackFloating(boolean floating) {
        if (level().isClientSide()) return;
        entityData.set(OTTER_BACK_FLOATING, floating && canBackFloat());
        waterPostureTicks = floating ? 120 + random.nextInt(81) : 160 + random.nextInt(121);
    }

    /**
     * When floating is impossible the flag is cleared and the timer parked at 160. Otherwise it
     * counts down and flips the posture at zero. For example, a float started with 150 ticks ends
     * 150 ticks later with a fresh 160 to 280 tick timer.
     */
    private void tickWaterPosture() {
        if (getSpecies() != AnimalSpecies.OTTER) return;
        if (!canBackFloat()) {
            entityData.set(OTTER_BACK_FLOATING, false); waterPostureTicks = 160;
        } else if (--waterPostureTicks <= 0) setBackFloating(!isBackFloating());
    }

    /**
     * Species that do not need opposite sexes are always compatible. Others need appearances that
     * differ, one partner 0 and the other 1.
     */
    private boolean compatibleBreedingSex(FriendlyAnimal partner) {
        return !getSpecies().requiresOppositeSex()
                || getAppearance() != partner.getAppearance();
    }

    public AnimalPhase getPhase() { return AnimalPhase.fromId(entityData.get(PHASE)); }
    public long getPhaseStartTick() { return entityData.get(PHASE_START_TICK); }
    public AnimalPhase getPreviousPhase() { return AnimalPhase.fromId(entityData.get(PREVIOUS_PHASE)); }
    public float getPreviousElapsedSeconds() { return entityData.get(PREVIOUS_ELAPSED_SECONDS); }
    public AnimalPhase getBearRiseOriginPhase() { return AnimalPhase.fromId(entityData.get(BEAR_RISE_ORIGIN_PHASE)); }
    public float getBearRiseOriginSeconds() { return entityData.get(BEAR_RISE_ORIGIN_SECONDS); }
    public AnimalPhase getSquirrelRiseOriginPhase() { return AnimalPhase.fromId(entityData.get(SQUIRREL_RISE_ORIGIN_PHASE)); }
    public float getSquirrelRiseOriginSeconds() { return entityData.get(SQUIRREL_RISE_ORIGIN_SECONDS); }
    public String getOtterRiseCaptureData() { return entityData.get(OTTER_RISE_CAPTURE); }
    public String getOtterRecoveryCaptureData() { return entityData.get(OTTER_RECOVERY_CAPTURE); }
    /**
     * Active for 12 ticks after an otter or skunk leaves a rest pose straight into IDLE or WALK.
     * setPhase stores the recovery capture on that exit.
     */
    public boolean isOtterRestRecoveryActive() {
        return usesOtterRestHistory() && !getOtterRecoveryCaptureData().isEmpty()
                && OtterRestCapture.isLocomotion(getPhase())
                && level().getGameTime() - getPhaseStartTick() < 12;
    }
    private boolean usesOtterRestHistory() {
        return getSpecies() == AnimalSpecies.OTTER || getSpecies() == AnimalSpecies.SKUNK;
    }
    /**
     * Elapsed ticks are clamped at zero. The blend value passed to ease is elapsed ticks / 20 /
     * 0.20, so it reaches 1 after 4 ticks; 2 ticks gives 0.5.
     */
    private OtterRestCapture captureOtterRest(long now) {
        long elapsed = Math.max(0L, now - getPhaseStartTick());
        float seconds = getSpecies().elapsedSeconds(getPhase(), elapsed);
        return new OtterRestCapture(getPhase(), seconds, getPreviousPhase(),
                getPreviousElapsedSeconds(),
                OtterRestCapture.ease(elapsed / 20.0F / 0.20F), Math.max(0L, now));
    }

    /**
     * The three transitions that end with a squirrel standing.
     */
    private static boolean squirrelRise(AnimalPhase phase) {
        return phase == AnimalPhase.SIT_TO_STAND || phase == AnimalPhase.LIE_TO_STAND
                || phase == AnimalPhase.WAKE_TO_STAND;
    }

    /**
     * Rest phases a squirrel rise can start from; their progress is recorded as the rise origin.
     */
    private static boolean squirrelRestOrigin(AnimalPhase phase) {
        return phase == AnimalPhase.SIT_DOWN || phase == AnimalPhase.LIE_DOWN
                || phase == AnimalPhase.SIT_TO_LIE || phase == AnimalPhase.LIE_TO_SIT
                || phase == AnimalPhase.FALL_ASLEEP || phase == AnimalPhase.WAKE_UP;
    }

    private static boolean squirrelLocomotion(AnimalPhase phase) {
        return phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK;
    }

    /**
     * The three transitions that end with a bear standing.
     */
    private static boolean bearRise(AnimalPhase phase) {
        return phase == AnimalPhase.SIT_TO_STAND || phase == AnimalPhase.LIE_TO_STAND
                || phase == AnimalPhase.WAKE_TO_STAND;
    }

    /**
     * Rest phases a bear rise can start from; their progress is recorded as the rise origin.
     */
    private static boolean bearRestOrigin(AnimalPhase phase) {
        return phase == AnimalPhase.SIT_DOWN || phase == AnimalPhase.LIE_DOWN
                || phase == AnimalPhase.SIT_TO_LIE || phase == AnimalPhase.LIE_TO_SIT
                || phase == AnimalPhase.FALL_ASLEEP || phase == AnimalPhase.WAKE_UP;
    }

    /**
     * Exclusions take precedence over both the food and breeding-food tags.
     */
    public boolean isDietFood(ItemStack stack) {
        return !stack.is(getSpecies().foodExclusions())
                && (stack.is(getSpecies().food()) || stack.is(getSpecies().breedingFood()));
    }

    public boolean isBreedingFood(ItemStack stack) {
        return !stack.is(getSpecies().foodExclusions()) && stack.is(getSpecies().breedingFood());
    }

    /**
     * Vanilla breeding and ageing checks go through isFood, so only breeding food reaches them.
     * Other diet food is handled by the healing path in mobInteract.
     */
    @Override public boolean isFood(ItemStack stack) { return isBreedingFood(stack); }
    /**
     * Remaining ticks, clamped to 0..100. For example, with the next tick at 1100 and now 1040 it
     * returns 60.
     */
    public int getFoodCooldownTicks() {
        return (int) Math.clamp(entityData.get(NEXT_FOOD_TICK) - level().getGameTime(), 0L, FOOD_COOLDOWN_TICKS);
    }

    /**
     * Clamped to one in-game day of ticks (1,728,000) so the int cast cannot overflow.
     */
    public int getOfferingCooldownTicks() {
        return (int) Math.clamp(nextOfferingTick - level().getGameTime(), 0L, 20L * 60L * 60L * 24L);
    }

    public RaccoonOfferingPhase getOfferingPhase() {
        return RaccoonOfferingPhase.fromId(entityData.get(OFFERING_PHASE));
    }

    public long getOfferingPhaseStartTick() { return entityData.get(OFFERING_START); }
    /**
     * Returns a copy so callers cannot change the synced stack.
     */
    public ItemStack getOfferingItem() { return entityData.get(OFFERING_ITEM).copy(); }
    /**
     * Restamps the start tick on every call, including when setting NONE.
     */
    void setOfferingPhase(RaccoonOfferingPhase phase) {
        entityData.set(OFFERING_PHASE, phase.ordinal());
        entityData.set(OFFERING_START, level().getGameTime());
    }
    void setOfferingItem(ItemStack stack) { entityData.set(OFFERING_ITEM, stack.copy()); }
    void clearOffering() { setOfferingItem(ItemStack.EMPTY); setOfferingPhase(RaccoonOfferingPhase.NONE); }
    /**
     * Moves the offering cooldown to start from now, replacing any earlier cooldown.
     */
    void delayOffering(int ticks) { nextOfferingTick = level().getGameTime() + ticks; }
    public boolean hasPreviouslyJoinedWorld() { return previouslyJoinedWorld; }
    public void markJoinedWorld() { previouslyJoinedWorld = true; }
    /**
     * Any real callback marks the entity as having joined a world; nothing in this class clears
     * the flag again.
     */
    @Override public void setLevelCallback(EntityInLevelCallback callback) {
        super.setLevelCallback(callback);
        if (callback != EntityInLevelCallback.NULL) markJoinedWorld();
    }
    /**
     * The joined-world flag is only inherited from a FriendlyAnimal of the same species. Duck
     * helpers are rebuilt and reset, since their state is not carried across.
     */
    @Override public void restoreFrom(Entity original) {
        super.restoreFrom(original);
        previouslyJoinedWorld = original instanceof FriendlyAnimal animal
                && animal.getSpecies() == getSpecies() && animal.hasPreviouslyJoinedWorld();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            duckFamily().afterRestoreFrom();
            duckFlight().resetAfterLoad();
            duckActivities().reset();
        }
    }
    /**
     * A disabled species config blocks natural spawning, love mode, mating and offspring in the
     * overrides that follow.
     */
    @Override public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
        return getSpecies().config().isEnabled() && super.checkSpawnRules(level, reason);
    }
    @Override public boolean canFallInLove() { return getSpecies().config().isEnabled() && super.canFallInLove(); }
    /**
     * Ignored without effect when the species is disabled.
     */
    @Override public void setInLove(Player player) {
        if (getSpecies().config().isEnabled()) super.setInLove(player);
    }
    /**
     * Partners must be FriendlyAnimals of the same species with compatible sexes, in an enabled
     * config, before vanilla rules are consulted.
     */
    @Override public boolean canMate(Animal partner) {
        return partner instanceof FriendlyAnimal other
                && other.getSpecies() == getSpecies()
                && compatibleBreedingSex(other)
                && getSpecies().config().isEnabled() && super.canMate(partner);
    }

    /**
     * Returning null makes vanilla breeding produce no child. That happens when disabled, when the
     * partner is a different species, or when the local population has no room.
     */
    @Override
    public FriendlyAnimal getBreedOffspring(ServerLevel level, AgeableMob partner) {
        if (!getSpecies().config().isEnabled()
                || !(partner instanceof FriendlyAnimal other)
                || other.getSpecies() != getSpecies()
                || !LocalAnimalPopulation.canAddOffspring(this, level)) return null;
        FriendlyAnimal child = getSpecies().entityType().create(level, EntitySpawnReason.BREEDING);
        if (child != null && getSpecies() == AnimalSpecies.DUCK)
            DuckFamilyCoordinator.prepareOffspring(this, other, child);
        return child;
    }

    /**
     * The birth attempt is closed by try-with-resources even if the vanilla spawn throws.
     * complete() is reached only when the attempt was allowed and the vanilla spawn returned.
     */
    @Override
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        if (!(partner instanceof FriendlyAnimal other) || other.getSpecies() != getSpecies()
                || !compatibleBreedingSex(other) || !getSpecies().config().isEnabled()) return;
        try (LocalAnimalPopulation.BirthAttempt birth =
                LocalAnimalPopulation.beginBirth(this, level, partner)) {
            if (birth.allowed()) { super.spawnChildFromBreeding(level, partner); birth.complete(); }
        }
    }

    /**
     * Ducks get prepareOffspring here too, in addition to getBreedOffspring. If
     * deferBirthFinalization takes the vanilla call as a callback and returns true, finalization
     * is left to it. Otherwise it runs only when the population allows the child at its position.
     */
    @Override
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, AgeableMob child) {
        if (!(partner instanceof FriendlyAnimal other) || other.getSpecies() != getSpecies()
                || !(child instanceof FriendlyAnimal offspring)
                || offspring.getSpecies() != getSpecies() || !compatibleBreedingSex(other)
                || !getSpecies().config().isEnabled()) return;
        if (getSpecies() == AnimalSpecies.DUCK)
            DuckFamilyCoordinator.prepareOffspring(this, other, offspring);
        if (LocalAnimalPopulation.deferBirthFinalization(this, partner, child,
                () -> super.finalizeSpawnChildFromBreeding(level, partner, child))) return;
        if (LocalAnimalPopulation.canAdd(level, child.position(), child))
            super.finalizeSpawnChildFromBreeding(level, partner, child);
    }

    /**
     * Any interaction cancels a duck activity first. An egg interaction that returns a result ends
     * the call before vanilla interaction runs.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        cancelDuckActivity();
        InteractionResult egg = LocalAnimalPopulation.eggInteraction(
                this, player, hand, child -> onOffspringSpawnedFromEgg(player, child));
        if (egg != null) return egg;
        return super.interact(player, hand, location);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interrupts personality, duck activity and owl activity before the dead-animal check is
        // used to bail out, except for the personality interrupt, which comes first.
        if (!level().isClientSide() && personality != null) personality.interrupt();
        if (!isAlive()) return InteractionResult.PASS;
        cancelDuckActivity();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.OWL) owlActivity().interrupt();
        ItemStack stack = player.getItemInHand(hand);
        // A sneak-click with an empty hand toggles an otter's float in water, or cycles rest poses
        // on the server when grounded, dry and calm. It reports SUCCESS even when nothing changed.
        if (player.isShiftKeyDown() && stack.isEmpty()) {
            if (getSpecies() == AnimalSpecies.OTTER && isInWater()) {
                setBackFloating(!isBackFloating());
            } else if (!level().isClientSide() && onGround() && !isInWater()
                    && !urgentMovement()) cycleRestPose();
            return InteractionResult.SUCCESS;
        }
        // Non-diet items go to vanilla interaction, which handles breeding food through isFood
        // anyway.
        if (!isDietFood(stack)) return super.mobInteract(player, hand);
        if (getSpecies() == AnimalSpecies.OTTER) setBackFloating(false);

        // Breeding food is used for growth when the baby can still age up, or for love mode when
        // an adult has no breeding cooldown (age 0).
        if (isBreedingFood(stack) && (canAgeUp() || getAge() == 0 && canFallInLove())) {
            // Only adults entering love mode are checked against local population limits; babies
            // being fed to grow are not.
            boolean full = !canAgeUp() && level() instanceof ServerLevel level
                    && !LocalAnimalPopulation.canAddOffspring(this, level);
            if (!full) {
                InteractionResult result = super.mobInteract(player, hand);
                if (!level().isClientSide() && result.consumesAction()) animateAcceptedFood();
                return result;
            }
            // When the area is full, the player gets an explanation and the item falls through to
            // the healing check below.
            LocalAnimalPopulation.explain(player);
        }

        // Healing needs missing health and an expired food cooldown. The client returns SUCCESS
        // with no side effects. The server consumes the item, heals 2.0, shows particles at 65% of
        // the height and starts the 100-tick cooldown.
        if (getHealth() < getMaxHealth() && getFoodCooldownTicks() == 0) {
            if (!level().isClientSide()) {
                usePlayerItem(player, hand, stack);
                heal(FOOD_HEAL_AMOUNT);
                if (level() instanceof ServerLevel server) {
                    server.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(),
                            getY() + getBbHeight() * 0.65, getZ(), 3, 0.15, 0.10, 0.15, 0.0);
                }
                entityData.set(NEXT_FOOD_TICK, level().getGameTime() + FOOD_COOLDOWN_TICKS);
                playEatingSound();
                animateAcceptedFood();
            }
            return InteractionResult.SUCCESS;
        }

        // Message priority: healing cooldown, then breeding cooldown (age above 0), then nothing
        // needed. CONSUME reports the click as handled without eating the item.
        if (!level().isClientSide()) {
            player.sendOverlayMessage(Component.translatable(
                            getFoodCooldownTicks() > 0 ? "message.friendlyanimals.food_cooldown"
                                    : getAge() > 0 ? "message.friendlyanimals.breeding_cooldown"
                                    : "message.friendlyanimals.no_food_needed"));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The eating animation only plays on dry ground and while calm; otherwise accepted food gives
     * no pose change.
     */
    private void animateAcceptedFood() {
        if (!onGround() || isInWater() || urgentMovement()) return;
        requestEating();
    }

    /**
     * Reactions run only when damage was accepted; a rejected hit leaves phase, offering and
     * helpers untouched.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && source.getEntity() instanceof LivingEntity attacker) traits().onHurt(attacker);
        if (hurt && !level().isClientSide() && personality != null) personality.interrupt();
        if (hurt && getSpecies() == AnimalSpecies.OWL) owlActivity().interrupt();
        if (hurt) {
            cancelDuckActivity();
            if (getSpecies() == AnimalSpecies.DUCK) {
                if (duckFlight != null) duckFlight.onAcceptedDamage();
                duckFamily().onAcceptedDamage(source);
            }
            if (getSpecies() == AnimalSpecies.OTTER) setBackFloating(false);
            // After a hit the animal drops any offering and pending eat, returns to IDLE, and
            // waits at least 600 ticks before resting again.
            clearOffering(); eatAfterStanding = false; setPhase(AnimalPhase.IDLE); restCooldown = 600;
        }
        return hurt;
    }

    @Override
    public void push(Entity entity) {
        super.push(entity);
        // A player bumping into a resting animal makes it stand up; other entities do not.
        if (!level().isClientSide() && entity instanceof Player && getPhase().isResting()) requestStanding();
    }

    /**
     * Duck and owl pre-hooks run before vanilla tick and the matching post-hooks after it.
     * Offering cancellation and love reset follow. Posture and animation run next, and the duck
     * activity post-hook runs last, so it sees the phase chosen this tick.
     */
    @Override
    public void tick() {
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            duckFamily().beforeServerTick();
            if (duckFlight != null) duckFlight.beforeServerTick();
            duckActivities().beforeServerTick();
        }
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.OWL) owlActivity().beforeTick();
        super.tick();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.OWL) owlActivity().afterTick();
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            duckFamily().afterServerTick();
            if (duckFlight != null) duckFlight.afterServerTick();
        }
        // An offering is abandoned as soon as the raccoon dies, loses AI, gets wet, burns, rides,
        // is leashed, is a baby or holds a blocking pose.
        if (!level().isClientSide() && getOfferingPhase() != RaccoonOfferingPhase.NONE
                && (!isAlive() || isNoAi() || isInWater() || isInLava() || isOnFire() || isPassenger()
                || isLeashed() || isBaby() || getPhase().blocksMovement())) clearOffering();
        // Turning the species off in config ends any love mode already running.
        if (!level().isClientSide() && !getSpecies().config().isEnabled() && isInLove()) resetLove();
        if (!level().isClientSide() && isAlive() && !isNoAi()) {
            tickWaterPosture();
            tickAnimationState();
        }
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            duckActivities().afterServerTick();
        }
    }

    /**
     * A priority chain where the first matching rule sets the phase and returns. Personality poses
     * come first for opossums and seals; owls only switch between WALK and IDLE. Water and urgency
     * force locomotion. Then come otter recovery cleanup, deferred eating, airborne aborts, leash
     * or love rises, timed transitions, eat end, the stable-rest countdown, and finally a chance
     * to start resting.
     */
    private void tickAnimationState() {
        if ((getSpecies() == AnimalSpecies.OPOSSUM || getSpecies() == AnimalSpecies.SEAL)
                && personality().tickPose()) return;
        if (getSpecies() == AnimalSpecies.OWL) {
            setPhase(moving() ? AnimalPhase.WALK : AnimalPhase.IDLE);
            return;
        }
        // The cooldown ticks down before any early return, so it keeps falling even while the
        // animal is in water or fleeing.
        if (restCooldown > 0) restCooldown--;
        AnimalPhase phase = getPhase();
        long elapsed = Math.max(0L, level().getGameTime() - getPhaseStartTick());

        // In water, and again when fleeing or riding, any pending eat is dropped and resting is
        // held off for at least 200 more ticks.
        if (isInWater() && !isInLava()) {
            eatAfterStanding = false;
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
        // Once the recovery window has passed, both otter captures are cleared so stale blend data
        // is not kept.
        if (usesOtterRestHistory() && !getOtterRecoveryCaptureData().isEmpty()
                && !isOtterRestRecoveryActive()) {
            entityData.set(OTTER_RECOVERY_CAPTURE, "");
            entityData.set(OTTER_RISE_CAPTURE, "");
        }
        // A deferred eat fires once an otter or skunk is back in locomotion on the ground and
        // outside the recovery window.
        if (usesOtterRestHistory() && eatAfterStanding && !isOtterRestRecoveryActive()
                && OtterRestCapture.isLocomotion(phase) && onGround()) {
            eatAfterStanding = false;
            setPhase(AnimalPhase.EAT_START);
            return;
        }
        // A blocking pose is abandoned when the animal is airborne and moving vertically faster
        // than 0.1 blocks per tick.
        if (!onGround() && phase.blocksMovement() && Math.abs(getDeltaMovement().y) > 0.1) {
            eatAfterStanding = false;
            setPhase(AnimalPhase.IDLE);
            return;
        }
        // A leash or love mode forces a resting animal to stand, unless a rise is already playing.
        if (phase.isResting() && (isLeashed() || isInLove()) && !isStandingUp()) {
            requestStanding();
            return;
        }
        // Non-looping phases advance after their species duration. A pending eat turns a plain
        // return to IDLE into EAT_START.
        if (!phase.looping() && elapsed >= getSpecies().durationTicks(phase)) {
            AnimalPhase next = phase.automaticNext();
            if (next == AnimalPhase.IDLE && eatAfterStanding) {
                eatAfterStanding = false;
                next = AnimalPhase.EAT_START;
            }
            setPhase(next);
            return;
        }
        // Reached for EAT only when it is a looping phase, since a non-looping one is advanced
        // above. Ends the meal once its duration is over.
        if (phase == AnimalPhase.EAT && elapsed >= getSpecies().durationTicks(phase)) {
            setPhase(AnimalPhase.EAT_END);
            return;
        }
        // Stable rests count down restTicksLeft, set on entry by setPhase or personalityPose, then
        // advanceRest chooses what follows.
        if (phase.isStableRest()) {
            if (--restTicksLeft <= 0) advanceRest(phase);
            return;
        }
        if (phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK) {
            // When resting is allowed, there is a 1 in 240 chance per tick, about 12 seconds on
            // average; otherwise the phase just tracks motion.
            if (!canRest() || random.nextInt(240) != 0) {
                setPhase(moving() ? AnimalPhase.WALK : AnimalPhase.IDLE);
                return;
            }
            // Penguins and seals go straight to sleep. Others groom with a 1 in 3 chance if
            // supported, otherwise sit or lie at even odds; opossums only lie. A grooming
            // non-opossum ends up with roughly a third each for groom, sit and lie.
            if (getSpecies() == AnimalSpecies.PENGUIN
                    || getSpecies() == AnimalSpecies.SEAL) {
                setPhase(AnimalPhase.FALL_ASLEEP);
            } else {
                setPhase(getSpecies().supports(AnimalPhase.GROOM) && random.nextInt(3) == 0
                        ? AnimalPhase.GROOM
                        : getSpecies() != AnimalSpecies.OPOSSUM && random.nextBoolean()
                        ? AnimalPhase.SIT_DOWN : AnimalPhase.LIE_DOWN);
            }
        }
    }

    /**
     * Every listed condition must hold; the habitat interest check comes first so an active
     * interest blocks resting.
     */
    private boolean canRest() {
        if (habitatInterest != null && habitatInterest.active()) return false;
        // duckFamily() is only reached for ducks thanks to the short-circuit, since it throws for
        // other species.
        return (getSpecies() != AnimalSpecies.DUCK || !duckFamily().suppressNaturalRest())
                && !getDuckActivityState().present()
                && !isOtterRestRecoveryActive()
                && getOfferingPhase() == RaccoonOfferingPhase.NONE
                && restCooldown == 0 && !isBaby() && !isInLove()
                && !isLeashed() && !isPassenger() && onGround() && !isInWater()
                && !urgentMovement() && getNavigation().isDone() && !moving()
                && (temptGoal == null || !temptGoal.isRunning());
    }

    /**
     * Squared horizontal speed above 0.0004 means faster than 0.02 blocks per tick.
     */
    private boolean moving() { return getDeltaMovement().horizontalDistanceSqr() > 0.0004; }
    private boolean urgentMovement() {
        return isOnFire() || isInLava() || hurtTime > 0 || (panicGoal != null && panicGoal.isRunning());
    }

    /**
     * Owls are exempt; their controller decides when they hold ground.
     */
    private boolean holdStill() {
        return getSpecies() != AnimalSpecies.OWL && getPhase().blocksMovement()
                && onGround() && !isInWater() && !isPassenger() && !urgentMovement();
    }

    @Override protected boolean isImmobile() { return super.isImmobile() || holdStill(); }

    /**
     * Unsupported phases become IDLE, and a no-op change leaves the start tick alone. Otter and
     * skunk history is updated first. Bear and squirrel walk and idle swaps shortly after a rest
     * only rewrite PHASE, so the rise blend keeps its timing. The full path then records previous
     * data, restamps the start, sets rest length, stops movement and sets the cooldown.
     */
    private void setPhase(AnimalPhase next) {
        if (!getSpecies().supports(next)) next = AnimalPhase.IDLE;
        AnimalPhase old = getPhase();
        if (old == next) return;
        long now = level().getGameTime();
        if (usesOtterRestHistory()) {
            // While recovering from a rest pose, only locomotion changes apply; an eat request is deferred.
            if (isOtterRestRecoveryActive()) {
                // During recovery, IDLE and WALK swaps change only the phase, leaving start tick
                // and previous data intact.
                if (OtterRestCapture.isLocomotion(old)
                        && OtterRestCapture.isLocomotion(next)) {
                    entityData.set(PHASE, next.ordinal());
                    return;
                }
                // Other requests are dropped during recovery; an eat request is kept as
                // eatAfterStanding.
                if (!OtterRestCapture.isLocomotion(next)) {
                    if (next.isEating()) eatAfterStanding = true;
                    return;
                }
            }
            // Leaving a rest directly for locomotion records a recovery capture; any other
            // transition clears it.
            if (old.isResting() && OtterRestCapture.isLocomotion(next)) {
                entityData.set(OTTER_RECOVERY_CAPTURE, captureOtterRest(now).encode());
            } else {
                entityData.set(OTTER_RECOVERY_CAPTURE, "");
            }
            // A rise entered from a non-rise rest records a capture. The capture is only cleared
            // when the old phase was not a rise, so it survives the step from a rise into walking.
            if (OtterRestCapture.isRise(next) && old.isResting()
                    && !OtterRestCapture.isRise(old)) {
                entityData.set(OTTER_RISE_CAPTURE, captureOtterRest(now).encode());
            } else if (!OtterRestCapture.isRise(old)) {
                entityData.set(OTTER_RISE_CAPTURE, "");
            }
        }
        if (getSpecies() == AnimalSpecies.BROWN_BEAR) {
            // Within 11 ticks of a bear leaving a rest, walk and idle swaps update only PHASE.
            if ((old == AnimalPhase.IDLE || old == AnimalPhase.WALK)
                    && (next == AnimalPhase.IDLE || next == AnimalPhase.WALK)
                    && getPreviousPhase().isResting() && now - getPhaseStartTick() < 11) {
                entityData.set(PHASE, next.ordinal());
                return;
            }
            // A rise from a rest records that rest and its progress. The record is cleared on
            // other transitions unless the bear is leaving a rise, so it lasts through the rise's
            // end.
            if (bearRise(next) && bearRestOrigin(old)) {
                entityData.set(BEAR_RISE_ORIGIN_PHASE, old.ordinal());
                entityData.set(BEAR_RISE_ORIGIN_SECONDS,
                        getSpecies().elapsedSeconds(old, now - getPhaseStartTick()));
            } else if (!bearRise(old)) {
                entityData.set(BEAR_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
                entityData.set(BEAR_RISE_ORIGIN_SECONDS, 0.0F);
            }
        }
        // Same scheme as the bear, with a 9-tick window.
        if (getSpecies() == AnimalSpecies.SQUIRREL) {
            if (squirrelLocomotion(old) && squirrelLocomotion(next)
                    && getPreviousPhase().isResting() && now - getPhaseStartTick() < 9) {
                entityData.set(PHASE, next.ordinal());
                return;
            }
            if (squirrelRise(next) && squirrelRestOrigin(old)) {
                entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, old.ordinal());
                entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS,
                        getSpecies().elapsedSeconds(old, now - getPhaseStartTick()));
            } else if (!squirrelRise(old)) {
                entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
                entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS, 0.0F);
            }
        }
        entityData.set(PREVIOUS_PHASE, old.ordinal());
        entityData.set(PREVIOUS_ELAPSED_SECONDS,
                getSpecies().elapsedSeconds(old, now - getPhaseStartTick()));
        entityData.set(PHASE_START_TICK, now);
        entityData.set(PHASE, next.ordinal());
        // SLEEP lasts 240 to 480 ticks, other stable rests 160 to 320.
        if (next.isStableRest()) {
            restTicksLeft = next == AnimalPhase.SLEEP
                    ? 240 + random.nextInt(241) : 160 + random.nextInt(161);
        }
        // Entering a blocking pose on safe dry ground stops the path and input; horizontal
        // velocity is only zeroed while grounded.
        if (next.blocksMovement() && !urgentMovement() && !isInWater()) {
            getNavigation().stop();
            setXxa(0.0F); setZza(0.0F); setSpeed(0.0F);
            if (onGround()) setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        }
        // Returning to IDLE from a blocking pose starts a fresh 200 to 599 tick rest cooldown.
        if (next == AnimalPhase.IDLE && old.blocksMovement()) {
            restCooldown = 200 + random.nextInt(400);
        }
    }

    /**
     * Species without an eating animation just stand up if resting. Penguins also only stand.
     * During otter recovery the eat waits. Resting animals stand first and eat afterwards. An eat
     * already playing is left alone.
     */
    private void requestEating() {
        if (!getSpecies().supports(AnimalPhase.EAT_START)) {
            if (getPhase().isResting()) requestStanding();
            return;
        }
        if (getSpecies() == AnimalSpecies.PENGUIN) {
            if (getPhase().isResting()) requestStanding();
        } else if (isOtterRestRecoveryActive()) {
            eatAfterStanding = true;
        } else if (!getPhase().isEating()) {
            if (getPhase().isResting()) {
                eatAfterStanding = true;
                requestStanding();
            } else {
                if (usesOtterRestHistory()) eatAfterStanding = false;
                setPhase(AnimalPhase.EAT_START);
            }
        }
    }

    private boolean isStandingUp() {
        return getPhase() == AnimalPhase.SIT_TO_STAND || getPhase() == AnimalPhase.LIE_TO_STAND
                || getPhase() == AnimalPhase.WAKE_TO_STAND;
    }

    /**
     * Maps each rest or rest transition to its rise. A rise already in progress is kept. Any other
     * phase goes to IDLE, which setPhase ignores when already idle.
     */
    private void requestStanding() {
        if (isStandingUp()) return;
        switch (getPhase()) {
            case WAKE_UP -> setPhase(AnimalPhase.LIE_TO_STAND);
            case LIE_TO_SIT -> setPhase(AnimalPhase.SIT_TO_STAND);
            case SITTING, SIT_DOWN -> setPhase(AnimalPhase.SIT_TO_STAND);
            case LYING, LIE_DOWN, SIT_TO_LIE -> setPhase(AnimalPhase.LIE_TO_STAND);
            case SLEEP, FALL_ASLEEP -> setPhase(AnimalPhase.WAKE_TO_STAND);
            default -> setPhase(AnimalPhase.IDLE);
        }
    }

    /**
     * Sneak-click cycling: owls ignore it. Seals and opossums toggle between resting and standing.
     * Penguins toggle between sleep and standing only from idle, walk or sleep.
     */
    private void cycleRestPose() {
        if (getSpecies() == AnimalSpecies.OWL) return;
        if (getSpecies() == AnimalSpecies.SEAL) {
            if (getPhase().isResting()) requestStanding(); else setPhase(AnimalPhase.FALL_ASLEEP);
            return;
        }
        if (getSpecies() == AnimalSpecies.OPOSSUM) {
            if (getPhase().isResting()) requestStanding(); else setPhase(AnimalPhase.LIE_DOWN);
        } else if (getSpecies() == AnimalSpecies.PENGUIN) {
            if (getPhase() == AnimalPhase.IDLE || getPhase() == AnimalPhase.WALK) {
                setPhase(AnimalPhase.FALL_ASLEEP);
            } else if (getPhase() == AnimalPhase.SLEEP) {
                setPhase(AnimalPhase.WAKE_TO_STAND);
            }
        } else if (!isOtterRestRecoveryActive()) {
            eatAfterStanding = false;
            switch (getPhase()) {
                case IDLE, WALK -> setPhase(AnimalPhase.SIT_DOWN);
                case SITTING -> setPhase(AnimalPhase.SIT_TO_LIE);
                case LYING -> setPhase(AnimalPhase.FALL_ASLEEP);
                case SLEEP -> setPhase(AnimalPhase.WAKE_TO_STAND);
                default -> {
                }
            }
        }
    }

    /**
     * Seals and penguins always wake straight to standing. Opossums wake from sleep or otherwise
     * pick between standing and sleeping. Others choose at random below.
     */
    private void advanceRest(AnimalPhase phase) {
        if (getSpecies() == AnimalSpecies.SEAL) {
            setPhase(AnimalPhase.WAKE_TO_STAND);
            return;
        }
        if (getSpecies() == AnimalSpecies.OPOSSUM) {
            setPhase(phase == AnimalPhase.SLEEP ? AnimalPhase.WAKE_TO_STAND
                    : random.nextBoolean() ? AnimalPhase.LIE_TO_STAND : AnimalPhase.FALL_ASLEEP);
            return;
        }
        if (getSpecies() == AnimalSpecies.PENGUIN) {
            setPhase(AnimalPhase.WAKE_TO_STAND);
            return;
        }
        switch (phase) {
            // Lying leads to standing, sitting or sleeping with a third each.
            case LYING -> setPhase(switch (random.nextInt(3)) {
                case 0 -> AnimalPhase.LIE_TO_STAND;
                case 1 -> AnimalPhase.LIE_TO_SIT;
                default -> AnimalPhase.FALL_ASLEEP;
            });
            case SITTING -> setPhase(random.nextBoolean()
                    ? AnimalPhase.SIT_TO_STAND : AnimalPhase.SIT_TO_LIE);
            case SLEEP -> setPhase(random.nextBoolean()
                    ? AnimalPhase.WAKE_UP : AnimalPhase.WAKE_TO_STAND);
            default -> {
            }
        }
    }

    /**
     * The phase is saved as a name plus elapsed ticks, not an absolute tick, so loading can rebase
     * it on the new game time.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK && duckFamily != null)
            duckFamily.write(output);
        // Written for every species; only skunks and deer read it back.
        output.putInt("TraitDefenseCooldown", traits == null ? 0 : traits.remainingDefenseCooldown());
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
        // An otter or skunk entry capture is saved only in the first 4 ticks of a rest, while the
        // entry blend is still running.
        if (usesOtterRestHistory() && getPhase().isResting()
                && level().getGameTime() - getPhaseStartTick() < 4L) {
            output.putString("OtterActionEntry",
                    captureOtterRest(level().getGameTime()).encode());
        }
        // Rise and recovery captures are saved only while a rise or the recovery window is active.
        if (usesOtterRestHistory()
                && (OtterRestCapture.isRise(getPhase()) || isOtterRestRecoveryActive())) {
            if (!getOtterRiseCaptureData().isEmpty()) {
                output.putString("OtterRiseCapture", getOtterRiseCaptureData());
            }
            if (isOtterRestRecoveryActive()) {
                output.putString("OtterRecoveryCapture", getOtterRecoveryCaptureData());
            }
        }
        output.putInt("FoodCooldown", getFoodCooldownTicks());
        if (getSpecies() == AnimalSpecies.RACCOON) {
            output.putInt("OfferingCooldown", getOfferingCooldownTicks());
        }
        // A bear rise origin is saved while rising, or within 11 ticks after a rise ended.
        if (getSpecies() == AnimalSpecies.BROWN_BEAR
                && bearRestOrigin(getBearRiseOriginPhase())
                && (bearRise(getPhase()) || (bearRise(getPreviousPhase())
                && level().getGameTime() - getPhaseStartTick() < 11L))) {
            output.putString("BearRiseOriginPhase", getBearRiseOriginPhase().animationName());
            output.putFloat("BearRiseOriginSeconds", getBearRiseOriginSeconds());
        }
        // The bear's previous rest is saved while rising or during the first 11 ticks of walking
        // or idling after it.
        if (getSpecies() == AnimalSpecies.BROWN_BEAR && getPreviousPhase().isResting()
                && (bearRise(getPhase()) || ((getPhase() == AnimalPhase.IDLE
                || getPhase() == AnimalPhase.WALK)
                && level().getGameTime() - getPhaseStartTick() < 11L))) {
            output.putString("BearRecoveryPreviousPhase", getPreviousPhase().animationName());
            output.putFloat("BearRecoveryPreviousSeconds", getPreviousElapsedSeconds());
        }
        // Squirrel counterparts of the bear entries, using a 9-tick window.
        if (getSpecies() == AnimalSpecies.SQUIRREL
                && squirrelRestOrigin(getSquirrelRiseOriginPhase())
                && (squirrelRise(getPhase()) || (squirrelRise(getPreviousPhase())
                && level().getGameTime() - getPhaseStartTick() < 9L))) {
            output.putString("SquirrelRiseOriginPhase", getSquirrelRiseOriginPhase().animationName());
            output.putFloat("SquirrelRiseOriginSeconds", getSquirrelRiseOriginSeconds());
        }
        if (getSpecies() == AnimalSpecies.SQUIRREL && getPreviousPhase().isResting()
                && (squirrelRise(getPhase()) || (squirrelLocomotion(getPhase())
                && level().getGameTime() - getPhaseStartTick() < 9L))) {
            output.putString("SquirrelRecoveryPreviousPhase", getPreviousPhase().animationName());
            output.putFloat("SquirrelRecoveryPreviousSeconds", getPreviousElapsedSeconds());
        }
    }

    /**
     * Loading restores the phase first, then the otter or skunk, bear and squirrel history, and
     * finally timers and cooldowns.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Building traits here for skunks and deer restores their defense cooldown; other species
        // ignore the saved value.
        if (getSpecies() == AnimalSpecies.SKUNK
                || getSpecies() == AnimalSpecies.DEER)
            traits().restoreDefenseCooldown(input.getIntOr("TraitDefenseCooldown", 0));
        // Owl pose state is not persisted; it restarts as idle stamped with the current tick.
        if (getSpecies() == AnimalSpecies.OWL) {
            owlActivity().resetAfterLoad();
            entityData.set(OWL_POSE, "idle"); entityData.set(OWL_PREVIOUS_POSE, "idle");
            entityData.set(OWL_POSE_START, level().getGameTime());
            entityData.set(OWL_PREVIOUS_START, level().getGameTime());
        }
        if (!level().isClientSide() && getSpecies() == AnimalSpecies.DUCK) {
            duckFamily().read(input);
            duckFlight().resetAfterLoad();
            duckActivities().reset();
        }
        entityData.set(OTTER_BACK_FLOATING, getSpecies() == AnimalSpecies.OTTER
                && input.getBooleanOr("BackFloating", false));
        // Clamped to 1..280: a missing value gives 160, and 0 becomes 1 so the next tick toggles.
        waterPostureTicks = Math.clamp(
                input.getIntOr("WaterPostureTicks", 160), 1, 280);
        // Offerings do not survive a reload.
        clearOffering();
        // floorMod keeps the value at 0 or 1 even for a negative save; for example, -3 loads as 1.
        entityData.set(APPEARANCE, getSpecies().hasSexVariants()
                ? Math.floorMod(input.getIntOr("Appearance", getAppearance()), 2) : 0);
        AnimalPhase phase = AnimalPhase.fromName(input.getStringOr("Phase", "idle"));
        if (!getSpecies().supports(phase)) phase = AnimalPhase.IDLE;
        long elapsed = Math.max(0L, input.getLongOr("PhaseElapsed", 0L));
        long savedElapsed = elapsed;
        // Looping phases wrap, others are capped at their duration. EAT is capped rather than
        // wrapped, so a saved meal hits the EAT_END branch on the first tick. For example, a
        // looping phase of 40 ticks saved at 95 resumes at 15.
        elapsed = phase.looping() && phase != AnimalPhase.EAT
                ? elapsed % getSpecies().durationTicks(phase)
                : Math.min(elapsed, getSpecies().durationTicks(phase));
        // For otters and skunks in a stable rest that had already run its full duration, one more
        // duration is added on top of the wrapped or capped value.
        if (usesOtterRestHistory() && phase.isStableRest()
                && savedElapsed >= getSpecies().durationTicks(phase)) {
            elapsed += getSpecies().durationTicks(phase);
        }
        entityData.set(PHASE, phase.ordinal());
        // Setting the start to now minus elapsed makes game time minus start reproduce the
        // restored elapsed ticks.
        entityData.set(PHASE_START_TICK, level().getGameTime() - elapsed);
        // Defaults the previous phase to the current one; the history blocks below may override
        // it.
        entityData.set(PREVIOUS_PHASE, phase.ordinal());
        entityData.set(PREVIOUS_ELAPSED_SECONDS,
                getSpecies().elapsedSeconds(phase, elapsed));
        entityData.set(OTTER_RISE_CAPTURE, "");
        entityData.set(OTTER_RECOVERY_CAPTURE, "");
        if (usesOtterRestHistory()) {
            Optional<OtterRestCapture> entry =
                    OtterRestCapture.decode(input.getStringOr("OtterActionEntry", ""));
            // The entry capture replaces the previous phase only if the save was made within 4
            // ticks of entering the same rest phase.
            if (savedElapsed < 4L && phase.isResting() && entry.isPresent()
                    && entry.get().phase() == phase) {
                entityData.set(PREVIOUS_PHASE, entry.get().previous().ordinal());
                entityData.set(PREVIOUS_ELAPSED_SECONDS, entry.get().previousSeconds());
            }
            Optional<OtterRestCapture> rise = OtterRestCapture.decode(
                            input.getStringOr("OtterRiseCapture", ""))
                    .filter(source -> source.phase().isResting()
                            && !OtterRestCapture.isRise(source.phase()));
            Optional<OtterRestCapture> exit = OtterRestCapture.decode(
                            input.getStringOr("OtterRecoveryCapture", ""))
                    .filter(source -> source.phase().isResting());
            // In locomotion within the recovery ticks, the recovery capture and any valid rise
            // capture come back. In a rise, only the rise capture does.
            if (OtterRestCapture.isLocomotion(phase) && savedElapsed < OtterRestCapture.RECOVERY_TICKS
                    && exit.isPresent()) {
                OtterRestCapture source = exit.get();
                entityData.set(OTTER_RECOVERY_CAPTURE, source.encode());
                entityData.set(PREVIOUS_PHASE, source.phase().ordinal());
                entityData.set(PREVIOUS_ELAPSED_SECONDS, source.seconds());
                rise.ifPresent(sourceRise -> entityData.set(OTTER_RISE_CAPTURE,
                        sourceRise.encode()));
            } else if (OtterRestCapture.isRise(phase) && rise.isPresent()) {
                OtterRestCapture source = rise.get();
                entityData.set(OTTER_RISE_CAPTURE, source.encode());
                entityData.set(PREVIOUS_PHASE, source.phase().ordinal());
                entityData.set(PREVIOUS_ELAPSED_SECONDS, source.seconds());
            }
        }
        // Bear and squirrel origins are reset for every species, so stale values from other data
        // cannot remain.
        entityData.set(BEAR_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
        entityData.set(BEAR_RISE_ORIGIN_SECONDS, 0.0F);
        if (getSpecies() == AnimalSpecies.BROWN_BEAR) {
            AnimalPhase origin = AnimalPhase.fromName(input.getStringOr("BearRiseOriginPhase", "idle"));
            float originSeconds = input.getFloatOr("BearRiseOriginSeconds", 0.0F);
            AnimalPhase recovery = AnimalPhase.fromName(input.getStringOr(
                    "BearRecoveryPreviousPhase", phase.animationName()));
            float recoverySeconds = input.getFloatOr("BearRecoveryPreviousSeconds",
                    getSpecies().elapsedSeconds(phase, elapsed));
            // A saved previous rest is accepted only if it is a supported rest with finite,
            // non-negative seconds, and the bear is rising or within 11 ticks of walking. Its
            // seconds are capped at the phase's full length.
            if (recovery.isResting() && getSpecies().supports(recovery)
                    && Float.isFinite(recoverySeconds) && recoverySeconds >= 0.0F
                    && (bearRise(phase)
                    || ((phase == AnimalPhase.IDLE || phase == AnimalPhase.WALK)
                    && elapsed < 11L))) {
                entityData.set(PREVIOUS_PHASE, recovery.ordinal());
                entityData.set(PREVIOUS_ELAPSED_SECONDS, Math.min(recoverySeconds,
                        getSpecies().durationTicks(recovery) / 20.0F));
            }
            // The origin must be a valid rest origin with seconds inside its duration. The bear
            // must be rising, or walking right after a saved rise.
            if (bearRestOrigin(origin) && Float.isFinite(originSeconds)
                    && originSeconds >= 0.0F && originSeconds < getSpecies()
                    .durationTicks(origin) / 20.0F && (bearRise(phase)
                    || ((phase == AnimalPhase.IDLE
                    || phase == AnimalPhase.WALK) && bearRise(recovery)))) {
                entityData.set(BEAR_RISE_ORIGIN_PHASE, origin.ordinal());
                entityData.set(BEAR_RISE_ORIGIN_SECONDS, originSeconds);
            }
        }
        entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, AnimalPhase.IDLE.ordinal());
        entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS, 0.0F);
        if (getSpecies() == AnimalSpecies.SQUIRREL) {
            AnimalPhase origin = AnimalPhase.fromName(input.getStringOr(
                    "SquirrelRiseOriginPhase", "idle"));
            float originSeconds = input.getFloatOr("SquirrelRiseOriginSeconds", 0.0F);
            AnimalPhase recovery = AnimalPhase.fromName(input.getStringOr(
                    "SquirrelRecoveryPreviousPhase", phase.animationName()));
            float recoverySeconds = input.getFloatOr("SquirrelRecoveryPreviousSeconds",
                    getSpecies().elapsedSeconds(phase, elapsed));
            // Mirrors the bear checks, but the 9-tick window is measured on the saved, unwrapped
            // elapsed value.
            if (recovery.isResting() && getSpecies().supports(recovery)
                    && Float.isFinite(recoverySeconds) && recoverySeconds >= 0.0F
                    && (squirrelRise(phase) || (squirrelLocomotion(phase)
                    && savedElapsed < 9L))) {
                entityData.set(PREVIOUS_PHASE, recovery.ordinal());
                entityData.set(PREVIOUS_ELAPSED_SECONDS, Math.min(recoverySeconds,
                        getSpecies().durationTicks(recovery) / 20.0F));
            }
            if (squirrelRestOrigin(origin) && Float.isFinite(originSeconds)
                    && originSeconds >= 0.0F
                    && originSeconds < getSpecies().durationTicks(origin) / 20.0F
                    && (squirrelRise(phase) || (squirrelLocomotion(phase)
                    && squirrelRise(recovery) && savedElapsed < 9L))) {
                entityData.set(SQUIRREL_RISE_ORIGIN_PHASE, origin.ordinal());
                entityData.set(SQUIRREL_RISE_ORIGIN_SECONDS, originSeconds);
            }
        }
        // Missing values give a 240-tick rest and a 200-tick cooldown, clamped to at most 2400
        // ticks each.
        restTicksLeft = Math.clamp(input.getIntOr("RestTicksLeft", 240), 1, 2400);
        restCooldown = Math.clamp(input.getIntOr("RestCooldown", 200), 0, 2400);
        // A pending eat is only kept where something will consume it: while resting, or for otters
        // and skunks in locomotion.
        eatAfterStanding = (phase.isResting() || usesOtterRestHistory()
                && OtterRestCapture.isLocomotion(phase))
                && input.getBooleanOr("EatAfterStanding", false);
        // The remaining offering cooldown is rebased on current game time, defaults to the config
        // value, and is capped at one day of ticks.
        nextOfferingTick = level().getGameTime() + Math.clamp(
                input.getIntOr("OfferingCooldown", RaccoonFoodConfig.cooldownTicks()),
                0, 20 * 60 * 60 * 24);
        // The food cooldown is saved as remaining ticks and rebuilt as an absolute tick.
        int foodCooldown = Math.clamp(input.getIntOr("FoodCooldown", 0), 0, FOOD_COOLDOWN_TICKS);
        entityData.set(NEXT_FOOD_TICK, level().getGameTime() + foodCooldown);
    }

    /**
     * Red pandas stroll at 0.42 as babies and 0.50 as adults; every other species returns 0.8.
     */
    public double casualStrollSpeed() {
        return getSpecies() == AnimalSpecies.RED_PANDA ? isBaby() ? 0.42 : 0.50 : 0.8;
    }

    /**
     * Replaces the vanilla start so the path uses casualStrollSpeed, and remembers the age it
     * started with.
     */
    private final class RedPandaCasualStrollGoal extends WaterAvoidingRandomStrollGoal {
        private boolean startedBaby;

        private RedPandaCasualStrollGoal() { super(FriendlyAnimal.this, 0.50); }

        @Override public void start() {
            startedBaby = isBaby();
            getNavigation().moveTo(wantedX, wantedY, wantedZ, casualStrollSpeed());
        }

        // Re-applies the stroll speed when the animal grows up mid-walk.
        @Override public void tick() {
            if (startedBaby != isBaby()) {
                startedBaby = isBaby();
                getNavigation().setSpeedModifier(casualStrollSpeed());
            }
        }
    }

    /**
     * Keeps the animal still while holdStill holds. Stopping navigation and zeroing input every
     * tick covers other goals or code that try to move it.
     */
    private final class HoldPoseGoal extends Goal {
        private HoldPoseGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

        @Override public boolean canUse() { return holdStill(); }
        @Override public boolean canContinueToUse() { return holdStill(); }
        @Override public void start() { getNavigation().stop(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            getNavigation().stop();
            setXxa(0.0F); setZza(0.0F); setSpeed(0.0F);
        }
    }

    /**
     * Vanilla-style parent following for species without duck family goals: babies track the
     * nearest living adult of their own species.
     */
    private final class SpeciesFollowParentGoal extends Goal {
        private FriendlyAnimal parent;
        private int nextPathTick;

        private SpeciesFollowParentGoal() { setFlags(EnumSet.of(Goal.Flag.MOVE)); }

        /**
         * Searches 8 blocks horizontally and 4 vertically for the nearest adult. It only starts
         * when that adult is at least 3 blocks away (9 squared).
         */
        @Override public boolean canUse() {
            if (!isBaby()) return false;
            double nearest = Double.MAX_VALUE;
            parent = null;
            for (FriendlyAnimal candidate : level().getEntitiesOfClass(FriendlyAnimal.class,
                    getBoundingBox().inflate(8.0, 4.0, 8.0), animal -> animal != FriendlyAnimal.this
                            && animal.isAlive() && !animal.isBaby()
                            && animal.getSpecies() == getSpecies())) {
                double distance = distanceToSqr(candidate);
                if (distance < nearest) {
                    nearest = distance;
                    parent = candidate;
                }
            }
            return parent != null && nearest >= 9.0;
        }

        /**
         * Keeps following while the parent is alive and between 3 and 16 blocks away (9 and 256
         * squared).
         */
        @Override public boolean canContinueToUse() {
            if (!isBaby() || parent == null || !parent.isAlive()) return false;
            double distance = distanceToSqr(parent);
            return distance >= 9.0 && distance <= 256.0;
        }

        @Override public void start() { nextPathTick = 0; }
        @Override public void stop() { parent = null; }

        /**
         * Re-paths toward the parent every 10 ticks, adjusted by adjustedTickDelay; the first tick
         * paths at once because start sets the counter to 0.
         */
        @Override public void tick() {
            if (--nextPathTick <= 0 && parent != null) {
                nextPathTick = adjustedTickDelay(10);
                getNavigation().moveTo(parent, 1.1);
            }
        }
    }
}
