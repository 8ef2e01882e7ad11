/*
 * Runs a capybara whose server-side tick drives a synced animation phase machine: idle, walking,
 * sitting, lying, sleeping, eating and floating, with transitions between them. Clients read the
 * phase through the phase, start-tick and previous-phase accessors. Feeding in mobInteract either
 * goes to base breeding and aging, or heals the capybara under a cooldown that is kept as an
 * absolute game tick. Accepted food asks the phase machine to eat, and a resting capybara stands
 * up first. Breeding and spawning are gated by a config flag and by LocalAnimalPopulation checks,
 * and HoldPoseGoal and isImmobile keep the mob still while its phase blocks movement. Saved data
 * stores elapsed ticks instead of absolute ticks, so phases and cooldowns resume relative to the
 * loading world's time.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.EnumSet;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.sound.FriendlyAnimalSounds;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class Capybara extends Animal {
    /**
     * Diet food is anything tagged FOOD or BREEDING_FOOD, minus FOOD_EXCLUSIONS. Only
     * BREEDING_FOOD reaches isFood and therefore base breeding.
     */
    public static final TagKey<Item> FOOD = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("friendlyanimals", "capybara_food"));
    public static final TagKey<Item> BREEDING_FOOD = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("friendlyanimals", "capybara_breeding_food"));
    public static final TagKey<Item> FOOD_EXCLUSIONS = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("friendlyanimals", "capybara_food_exclusions"));
    /**
     * Health restored by one healing feed, which at most happens once per FOOD_COOLDOWN_TICKS.
     */
    public static final float FOOD_HEAL_AMOUNT = 2.0F;
    /**
     * Also bounds the remaining cooldown reported by getFoodCooldownTicks and accepted on load.
     */
    public static final int FOOD_COOLDOWN_TICKS = 100;

    /**
     * Holds the absolute game tick at which healing feeds are allowed again; getFoodCooldownTicks
     * derives the remaining ticks from it.
     */
    private static final EntityDataAccessor<Long> NEXT_FOOD_TICK = SynchedEntityData.defineId(Capybara.class,
            EntityDataSerializers.LONG);
    /**
     * Holds 0 or 1: it is random on the server in the constructor and wrapped with floorMod on
     * load.
     */
    private static final EntityDataAccessor<Integer> APPEARANCE = SynchedEntityData.defineId(Capybara.class,
            EntityDataSerializers.INT);
    /**
     * Holds a CapybaraPhase ordinal; the time spent in a phase is always derived as current game
     * time minus PHASE_START_TICK.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(Capybara.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> PHASE_START_TICK = SynchedEntityData.defineId(Capybara.class,
            EntityDataSerializers.LONG);
    /**
     * Filled by setPhase with the phase being left and how far it had run, in seconds.
     */
    private static final EntityDataAccessor<Integer> PREVIOUS_PHASE = SynchedEntityData.defineId(Capybara.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PREVIOUS_ELAPSED_SECONDS = SynchedEntityData.defineId(
            Capybara.class,
            EntityDataSerializers.FLOAT);

    /**
     * Kept so isRunning can be queried; they stay null until registerGoals runs, which is why
     * callers check for null.
     */
    private PanicGoal panicGoal;
    private TemptGoal temptGoal;
    /**
     * restTicksLeft counts down in stable rest phases, restCooldown blocks random resting until it
     * reaches zero, and eatAfterStanding queues an eat for after standing up.
     */
    private int restTicksLeft;
    private int restCooldown;
    private boolean eatAfterStanding;
    private boolean previouslyJoinedWorld;

    public Capybara(EntityType<? extends Capybara> entityType, Level level) {
        super(entityType, level);
        // Synced values are written only on the server; clients receive them.
        if (!level.isClientSide()) {
            entityData.set(APPEARANCE, random.nextInt(2));
            entityData.set(PHASE_START_TICK, level.getGameTime());
        }
        // A cooldown of 200 + nextInt(400) gives 200 to 599 ticks before the first chance to rest.
        restCooldown = 200 + random.nextInt(400);
        getNavigation().setCanFloat(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 16.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.20D)
                .add(Attributes.FOLLOW_RANGE, 16.0D)
                .add(Attributes.TEMPT_RANGE, 10.0D);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Stays silent while the current phase blocks movement.
        return getPhase().blocksMovement() ? null : FriendlyAnimalSounds.CAPYBARA_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return FriendlyAnimalSounds.CAPYBARA_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return FriendlyAnimalSounds.CAPYBARA_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.65F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 600;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        panicGoal = new PanicGoal(this, 1.7D);
        goalSelector.addGoal(1, panicGoal);
        goalSelector.addGoal(2, new HoldPoseGoal());
        goalSelector.addGoal(3, new BreedGoal(this, 1.0D));
        // Any diet food lures, not only breeding food.
        temptGoal = new TemptGoal(this, 1.15D, this::isDietFood, false);
        goalSelector.addGoal(4, temptGoal);
        goalSelector.addGoal(5, new FollowParentGoal(this, 1.1D));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(NEXT_FOOD_TICK, 0L);
        builder.define(APPEARANCE, 0);
        builder.define(PHASE, CapybaraPhase.IDLE.ordinal());
        builder.define(PHASE_START_TICK, 0L);
        builder.define(PREVIOUS_PHASE, CapybaraPhase.IDLE.ordinal());
        builder.define(PREVIOUS_ELAPSED_SECONDS, 0.0F);
    }

    public int getAppearance() {
        return entityData.get(APPEARANCE);
    }

    public CapybaraPhase getPhase() {
        return CapybaraPhase.fromId(entityData.get(PHASE));
    }

    public long getPhaseStartTick() {
        return entityData.get(PHASE_START_TICK);
    }

    public CapybaraPhase getPreviousPhase() {
        return CapybaraPhase.fromId(entityData.get(PREVIOUS_PHASE));
    }

    public float getPreviousElapsedSeconds() {
        return entityData.get(PREVIOUS_ELAPSED_SECONDS);
    }

    /**
     * Exclusions override both tags: an item in FOOD and FOOD_EXCLUSIONS is not diet food.
     */
    public boolean isDietFood(ItemStack stack) {
        return !stack.is(FOOD_EXCLUSIONS) && (stack.is(FOOD) || stack.is(BREEDING_FOOD));
    }

    public boolean isBreedingFood(ItemStack stack) {
        return !stack.is(FOOD_EXCLUSIONS) && stack.is(BREEDING_FOOD);
    }

    /**
     * Limiting this to breeding food means base breeding and baby aging react only to that tag.
     */
    @Override
    public boolean isFood(ItemStack stack) {
        return isBreedingFood(stack);
    }

    /**
     * The remaining ticks are the next allowed tick minus now, clamped to 0..100. For example,
     * next 1100 at now 1040 gives 60, and any past tick gives 0.
     */
    public int getFoodCooldownTicks() {
        return (int) Math.clamp(entityData.get(NEXT_FOOD_TICK) - level().getGameTime(), 0L, FOOD_COOLDOWN_TICKS);
    }

    public boolean hasPreviouslyJoinedWorld() {
        return previouslyJoinedWorld;
    }

    public void markJoinedWorld() {
        previouslyJoinedWorld = true;
    }

    /**
     * Attaching any callback other than NULL counts as having joined a level.
     */
    @Override
    public void setLevelCallback(EntityInLevelCallback callback) {
        super.setLevelCallback(callback);
        if (callback != EntityInLevelCallback.NULL) {
            markJoinedWorld();
        }
    }

    @Override
    public void restoreFrom(Entity original) {
        super.restoreFrom(original);
        // The flag carries over only from a Capybara original; any other entity clears it.
        previouslyJoinedWorld = original instanceof Capybara capybara && capybara.hasPreviouslyJoinedWorld();
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
        return FriendlyAnimalsConfig.CAPYBARA.isEnabled() && super.checkSpawnRules(level, reason);
    }

    @Override
    public boolean canFallInLove() {
        return FriendlyAnimalsConfig.CAPYBARA.isEnabled() && super.canFallInLove();
    }

    @Override
    public void setInLove(Player player) {
        if (FriendlyAnimalsConfig.CAPYBARA.isEnabled()) {
            super.setInLove(player);
        }
    }

    @Override
    public boolean canMate(Animal partner) {
        return FriendlyAnimalsConfig.CAPYBARA.isEnabled() && super.canMate(partner);
    }

    @Override
    public Capybara getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Returning null here yields no child, so disabled config or a full local population stops
        // the birth.
        return FriendlyAnimalsConfig.CAPYBARA.isEnabled() && LocalAnimalPopulation.canAddOffspring(this, level)
                ? FriendlyAnimals.CAPYBARA.get().create(level, EntitySpawnReason.BREEDING)
                : null;
    }

    @Override
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        if (!FriendlyAnimalsConfig.CAPYBARA.isEnabled()) {
            return;
        }

        // The BirthAttempt is closed on every path, and complete is called only after the base
        // spawn returns normally.
        try (LocalAnimalPopulation.BirthAttempt birth = LocalAnimalPopulation.beginBirth(this, level, partner)) {
            if (birth.allowed()) {
                super.spawnChildFromBreeding(level, partner);
                birth.complete();
            }
        }
    }

    @Override
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, AgeableMob child) {
        if (!FriendlyAnimalsConfig.CAPYBARA.isEnabled()) {
            return;
        }

        // When LocalAnimalPopulation takes the deferral, it owns running the base finalization
        // through the lambda, and this method stops.
        if (LocalAnimalPopulation.deferBirthFinalization(this, partner, child,
                () -> super.finalizeSpawnChildFromBreeding(level, partner, child))) {
            return;
        }

        // Otherwise the child is finalized only if the population at its position can accept it.
        if (LocalAnimalPopulation.canAdd(level, child.position(), child)) {
            super.finalizeSpawnChildFromBreeding(level, partner, child);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // A non-null egg result short-circuits all other interaction.
        InteractionResult egg = LocalAnimalPopulation.eggInteraction(this, player, hand,
                child -> onOffspringSpawnedFromEgg(player, child));
        return egg != null ? egg : super.interact(player, hand, location);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isAlive()) {
            return InteractionResult.PASS;
        }

        ItemStack stack = player.getItemInHand(hand);
        // Sneaking with an empty hand cycles the rest pose on the server. It returns SUCCESS on
        // both sides even when the conditions fail, so the click never falls through to other
        // handling.
        if (player.isShiftKeyDown() && stack.isEmpty()) {
            if (!level().isClientSide() && onGround() && !isInWater() && !urgentMovement()) {
                cycleRestPose();
            }
            return InteractionResult.SUCCESS;
        }

        if (!isDietFood(stack)) {
            return super.mobInteract(player, hand);
        }

        // Babies (canAgeUp) are always fed for aging. Adults take this branch only at age 0 while
        // able to fall in love; && binds tighter than ||.
        if (isBreedingFood(stack) && (canAgeUp() || getAge() == 0 && canFallInLove())) {
            // Fullness is checked only for adults on the server. On the client it is always false,
            // so the client defers to the base result.
            boolean full = !canAgeUp() && level() instanceof ServerLevel server
                    && !LocalAnimalPopulation.canAddOffspring(this, server);
            if (!full) {
                InteractionResult result = super.mobInteract(player, hand);
                if (!level().isClientSide() && result.consumesAction()) {
                    animateAcceptedFood();
                }
                return result;
            }
            // A full population explains itself to the player, then falls through so the food can
            // still heal.
            LocalAnimalPopulation.explain(player);
        }

        // Healing needs missing health and no cooldown. The server consumes one item, heals 2 and
        // sets the next allowed tick to now + 100, while the client only reports SUCCESS.
        if (getHealth() < getMaxHealth() && getFoodCooldownTicks() == 0) {
            if (!level().isClientSide()) {
                usePlayerItem(player, hand, stack);
                heal(FOOD_HEAL_AMOUNT);
                entityData.set(NEXT_FOOD_TICK, level().getGameTime() + FOOD_COOLDOWN_TICKS);
                playEatingSound();
                animateAcceptedFood();
            }
            return InteractionResult.SUCCESS;
        }

        // Diet food that cannot be used is still swallowed, so base handling never acts on it.
        return InteractionResult.CONSUME;
    }

    private void animateAcceptedFood() {
        // Eating plays only when grounded, dry and not in urgent movement.
        if (onGround() && !isInWater() && !urgentMovement()) {
            requestEating();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource damageSource, float amount) {
        // After real damage, queued eating is cancelled, the rest cooldown becomes 600 and the
        // phase snaps to IDLE without a stand-up animation. If the old phase blocked movement,
        // setPhase then replaces the 600 with 200 to 599.
        boolean hurt = super.hurtServer(level, damageSource, amount);
        if (hurt) {
            eatAfterStanding = false;
            restCooldown = 600;
            setPhase(CapybaraPhase.IDLE);
        }
        return hurt;
    }

    @Override
    public void push(Entity other) {
        super.push(other);
        // A player pushing a resting capybara makes it stand up.
        if (!level().isClientSide() && other instanceof Player && getPhase().isResting()) {
            requestStanding();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Turning the config off cancels love that is already running.
        if (!level().isClientSide() && !FriendlyAnimalsConfig.CAPYBARA.isEnabled() && isInLove()) {
            resetLove();
        }
        if (!level().isClientSide() && isAlive() && !isNoAi()) {
            tickAnimationState();
        }
    }

    /**
     * Checks run in priority order and each branch returns, so at most one phase change happens
     * per tick.
     */
    private void tickAnimationState() {
        if (restCooldown > 0) {
            restCooldown--;
        }

        CapybaraPhase phase = getPhase();
        // The elapsed time is clamped at zero, so a start tick ahead of the current time counts as
        // just begun.
        long elapsed = Math.max(0L, level().getGameTime() - getPhaseStartTick());
        // Lava is excluded. Any non-water phase, or FLOAT_END, restarts at FLOAT_START, which
        // moves on to FLOAT once its duration passes.
        if (isInWater() && !isInLava()) {
            eatAfterStanding = false;
            restCooldown = Math.max(restCooldown, 200);
            if (!phase.isWaterPhase() || phase == CapybaraPhase.FLOAT_END) {
                setPhase(CapybaraPhase.FLOAT_START);
            } else if (phase == CapybaraPhase.FLOAT_START && elapsed >= phase.durationTicks()) {
                setPhase(CapybaraPhase.FLOAT);
            }
            return;
        }
        // Urgent movement or riding switches straight to WALK or IDLE with no transition
        // animation.
        if (urgentMovement() || isPassenger()) {
            eatAfterStanding = false;
            restCooldown = Math.max(restCooldown, 200);
            setPhase(moving() ? CapybaraPhase.WALK : CapybaraPhase.IDLE);
            return;
        }
        // Leaving water from a floating phase plays FLOAT_END.
        if (phase == CapybaraPhase.FLOAT || phase == CapybaraPhase.FLOAT_START) {
            setPhase(CapybaraPhase.FLOAT_END);
            return;
        }

        // A movement-blocking pose is dropped when the capybara is airborne with vertical speed
        // above 0.1.
        if (!onGround() && phase.blocksMovement() && Math.abs(getDeltaMovement().y) > 0.1D) {
            eatAfterStanding = false;
            setPhase(CapybaraPhase.IDLE);
            return;
        }

        // Being leashed or in love interrupts rest, unless a stand-up is already playing.
        if (phase.isResting() && (isLeashed() || isInLove()) && !isStandingUp()) {
            requestStanding();
            return;
        }
        // A finished non-looping phase moves to its automatic successor. A queued eat replaces an
        // IDLE successor, so feeding a sitting capybara runs SIT_TO_STAND, then EAT_START.
        if (!phase.looping() && elapsed >= phase.durationTicks()) {
            CapybaraPhase next = phase.automaticNext();
            if (next == CapybaraPhase.IDLE && eatAfterStanding) {
                eatAfterStanding = false;
                next = CapybaraPhase.EAT_START;
            }
            setPhase(next);
            return;
        }
        // EAT gets here only when it is flagged as looping, yet it still ends after one duration.
        if (phase == CapybaraPhase.EAT && elapsed >= phase.durationTicks()) {
            setPhase(CapybaraPhase.EAT_END);
            return;
        }
        // restTicksLeft was set on entering the rest, so advanceRest fires once it runs out.
        if (phase.isStableRest()) {
            if (--restTicksLeft <= 0) {
                advanceRest(phase);
            }
            return;
        }

        if (phase == CapybaraPhase.IDLE || phase == CapybaraPhase.WALK) {
            // Once canRest holds, each tick has a 1 in 240 chance to start resting, so the
            // expected wait is about 240 ticks.
            if (canRest() && random.nextInt(240) == 0) {
                setPhase(random.nextBoolean() ? CapybaraPhase.SIT_DOWN : CapybaraPhase.LIE_DOWN);
            } else {
                setPhase(moving() ? CapybaraPhase.WALK : CapybaraPhase.IDLE);
            }
        }
    }

    private boolean canRest() {
        // Resting needs a zero cooldown, an adult that is not in love, leashed or riding,
        // grounded, dry, calm, still, with finished navigation and not being tempted.
        return restCooldown == 0
                && !isBaby()
                && !isInLove()
                && !isLeashed()
                && !isPassenger()
                && onGround()
                && !isInWater()
                && !urgentMovement()
                && getNavigation().isDone()
                && !moving()
                && (temptGoal == null || !temptGoal.isRunning());
    }

    private boolean moving() {
        // The squared threshold 0.0004 means horizontal speed above 0.02 blocks per tick.
        return getDeltaMovement().horizontalDistanceSqr() > 0.0004D;
    }

    private boolean urgentMovement() {
        return isOnFire() || isInLava() || hurtTime > 0 || panicGoal != null && panicGoal.isRunning();
    }

    private boolean holdStill() {
        // Used by both HoldPoseGoal and isImmobile, so the two agree on when to freeze.
        return getPhase().blocksMovement() && onGround() && !isInWater() && !isPassenger() && !urgentMovement();
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || holdStill();
    }

    private void setPhase(CapybaraPhase phase) {
        CapybaraPhase old = getPhase();
        // Re-setting the same phase returns early, so its start tick is not reset.
        if (old == phase) {
            return;
        }

        long now = level().getGameTime();
        entityData.set(PREVIOUS_PHASE, old.ordinal());
        // The old elapsed time must be computed before the start tick is overwritten on the next
        // line.
        entityData.set(PREVIOUS_ELAPSED_SECONDS, old.elapsedSeconds(now - getPhaseStartTick()));
        entityData.set(PHASE_START_TICK, now);
        entityData.set(PHASE, phase.ordinal());

        if (phase.isStableRest()) {
            // SLEEP lasts 240 to 480 ticks, and other stable rests last 160 to 320.
            restTicksLeft = phase == CapybaraPhase.SLEEP ? 240 + random.nextInt(241) : 160 + random.nextInt(161);
        }
        // Entering a blocking phase calmly stops pathing and input, and on the ground also stops
        // horizontal drift while keeping vertical motion.
        if (phase.blocksMovement() && !urgentMovement() && !isInWater()) {
            getNavigation().stop();
            setXxa(0.0F);
            setZza(0.0F);
            setSpeed(0.0F);
            if (onGround()) {
                setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
            }
        }
        // Returning to IDLE from a blocking phase restarts the cooldown at 200 to 599 ticks.
        if (phase == CapybaraPhase.IDLE && old.blocksMovement()) {
            restCooldown = 200 + random.nextInt(400);
        }
    }

    private void requestEating() {
        if (getPhase().isEating()) {
            return;
        }
        if (getPhase().isResting()) {
            eatAfterStanding = true;
            requestStanding();
        } else {
            setPhase(CapybaraPhase.EAT_START);
        }
    }

    private boolean isStandingUp() {
        return getPhase() == CapybaraPhase.SIT_TO_STAND || getPhase() == CapybaraPhase.LIE_TO_STAND
                || getPhase() == CapybaraPhase.WAKE_TO_STAND;
    }

    private void requestStanding() {
        if (isStandingUp()) {
            return;
        }
        // Each rest family maps to its own stand-up animation; WAKE_UP counts as lying, and any
        // other phase goes straight to IDLE.
        switch (getPhase()) {
            case SLEEP, FALL_ASLEEP -> setPhase(CapybaraPhase.WAKE_TO_STAND);
            case SITTING, SIT_DOWN, LIE_TO_SIT -> setPhase(CapybaraPhase.SIT_TO_STAND);
            case LYING, LIE_DOWN, SIT_TO_LIE, WAKE_UP -> setPhase(CapybaraPhase.LIE_TO_STAND);
            default -> setPhase(CapybaraPhase.IDLE);
        }
    }

    /**
     * Player clicks step through sitting, lying, sleeping and standing again. Transitional phases
     * ignore the click, and any queued eat is cancelled.
     */
    private void cycleRestPose() {
        eatAfterStanding = false;
        switch (getPhase()) {
            case SLEEP -> setPhase(CapybaraPhase.WAKE_TO_STAND);
            case SITTING -> setPhase(CapybaraPhase.SIT_TO_LIE);
            case LYING -> setPhase(CapybaraPhase.FALL_ASLEEP);
            case IDLE, WALK -> setPhase(CapybaraPhase.SIT_DOWN);
            default -> {
            }
        }
    }

    private void advanceRest(CapybaraPhase phase) {
        switch (phase) {
            // Sitting ends with a 50/50 choice between standing up and lying down.
            case SITTING -> setPhase(random.nextBoolean() ? CapybaraPhase.SIT_TO_STAND : CapybaraPhase.SIT_TO_LIE);
            case LYING -> {
                // Lying picks standing up, sitting up or falling asleep, one third each.
                setPhase(switch (random.nextInt(3)) {
                    case 0 -> CapybaraPhase.LIE_TO_STAND;
                    case 1 -> CapybaraPhase.LIE_TO_SIT;
                    default -> CapybaraPhase.FALL_ASLEEP;
                });
            }
            // Sleep ends with a 50/50 choice between WAKE_UP and WAKE_TO_STAND.
            case SLEEP -> setPhase(random.nextBoolean() ? CapybaraPhase.WAKE_UP : CapybaraPhase.WAKE_TO_STAND);
            default -> {
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Appearance", getAppearance());
        // The phase is saved by animation name and elapsed ticks, not by ordinal or absolute tick,
        // so loading into a world with another game time still works.
        output.putString("Phase", getPhase().animationName());
        output.putLong("PhaseElapsed", Math.max(0L, level().getGameTime() - getPhaseStartTick()));
        output.putInt("RestTicksLeft", restTicksLeft);
        output.putInt("RestCooldown", restCooldown);
        output.putBoolean("EatAfterStanding", eatAfterStanding);
        // The food cooldown is saved as remaining ticks and re-based on load.
        output.putInt("FoodCooldown", getFoodCooldownTicks());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // floorMod keeps the appearance at 0 or 1: -1 becomes 1, and 5 becomes 1.
        entityData.set(APPEARANCE, Math.floorMod(input.getIntOr("Appearance", getAppearance()), 2));
        CapybaraPhase phase = CapybaraPhase.fromName(input.getStringOr("Phase", "idle"));
        long elapsed = Math.max(0L, input.getLongOr("PhaseElapsed", 0L));
        // Looping phases other than EAT wrap, so with a duration of 40, an elapsed time of 130
        // becomes 10. Other phases cap at their duration, so a finished transition advances on the
        // next tick.
        elapsed = phase.looping() && phase != CapybaraPhase.EAT
                ? elapsed % phase.durationTicks()
                : Math.min(elapsed, phase.durationTicks());
        entityData.set(PHASE, phase.ordinal());
        entityData.set(PHASE_START_TICK, level().getGameTime() - elapsed);
        // The previous phase is set equal to the current one, so nothing blends from a stale pose
        // after loading.
        entityData.set(PREVIOUS_PHASE, phase.ordinal());
        entityData.set(PREVIOUS_ELAPSED_SECONDS, phase.elapsedSeconds(elapsed));
        // Missing or extreme values are clamped: rest ticks to 1..2400, the cooldown to 0..2400
        // and the food cooldown to 0..100.
        restTicksLeft = Math.clamp(input.getIntOr("RestTicksLeft", 240), 1, 2400);
        restCooldown = Math.clamp(input.getIntOr("RestCooldown", 200), 0, 2400);
        eatAfterStanding = input.getBooleanOr("EatAfterStanding", false);
        int foodCooldown = Math.clamp(input.getIntOr("FoodCooldown", 0), 0, FOOD_COOLDOWN_TICKS);
        entityData.set(NEXT_FOOD_TICK, level().getGameTime() + foodCooldown);
    }

    /**
     * Claims MOVE, LOOK and JUMP while holdStill is true. Every tick it stops navigation and
     * zeroes input, so lower-priority goals cannot steer the capybara out of a pose.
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

        @Override
        public void tick() {
            getNavigation().stop();
            setXxa(0.0F);
            setZza(0.0F);
            setSpeed(0.0F);
        }
    }
}
