// Stand-in for Minecraft's Mob: goal selectors, navigation and controls run by serverAiStep, spawn finalising,
// NoAI, persistence, ambient sounds and the player interaction entry point.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean spawnCancelled;
    private EntitySpawnReason spawnReason;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        if (!level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public float getPathfindingMalus(PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : type.getMalus();
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    @Override
    @SuppressWarnings("unchecked")
    public EntityType<? extends Mob> getType() {
        return (EntityType<? extends Mob>) super.getType();
    }

    /** Sets the forward input together with the speed, as a walking mob does. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    /** Only mobs that age (AgeableMob) have a baby form. */
    public void setBaby(boolean baby) {
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** Leads are not simulated in this stand-in, so no mob is ever tied to one. */
    public boolean isLeashed() {
        return false;
    }

    // ---- AI ----

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isNoAi();
    }

    /** One AI step: senses, picks and ticks goals, follows the path, then applies the controls. */
    @Override
    protected void serverAiStep() {
        sensing.tick();
        // Both selectors do a full tick every tick here; the real Mob runs full goal selection
        // only on alternate ticks and just ticks the running goals in between.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep((ServerLevel) level());
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    // ---- spawning ----

    /** Called once for a fresh mob (after FinalizeSpawnEvent); remembers why it was spawned. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData data) {
        // Only records the reason; the real finalizeSpawn also rolls a random follow-range bonus
        // and left-handedness.
        spawnReason = reason;
        return data;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnReason;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    public void setSpawnCancelled(boolean cancelled) {
        spawnCancelled = cancelled;
    }

    public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) {
        // Always true here; the real Mob passes only when its walk target value at its own
        // position is not negative, which PathfinderMob types can fail.
        return true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    // ---- interaction ----

    /** A player's use on this mob: a name tag names it, anything else goes to mobInteract. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!isAlive()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(Items.NAME_TAG)) {
            InteractionResult named = stack.interactLivingEntity(player, this, hand);
            if (named.consumesAction()) return named;
        }
        if (stack.getItem() instanceof SpawnEggItem) {
            if (!(level() instanceof ServerLevel server)) return InteractionResult.CONSUME;
            Optional<Mob> child = SpawnEggItem.spawnOffspringFromSpawnEgg(player, this,
                    getType(), server, position(), stack);
            child.ifPresent(mob -> onOffspringSpawnedFromEgg(player, mob));
            if (child.isPresent()) return InteractionResult.SUCCESS_SERVER;
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Hook for a baby spawned by using a spawn egg on this mob. */
    public void onOffspringSpawnedFromEgg(Player player, Mob child) {
    }

    // ---- sounds ----

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        makeSound(getAmbientSound());
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        // Only these two flags are saved; the real Mob also writes equipment, drop chances, leash
        // and left-handedness.
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
