// Stand-in for Minecraft's LivingEntity: health, attributes, effects, hands, damage, breathing, aiStep and travel.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class LivingEntity extends Entity {
    /** Ticks of damage immunity after a hit; only a harder hit gets through in the second half. */
    private static final int INVULNERABLE_TICKS = 20;

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float speed;
    private float lastHurt;
    private DamageSource lastDamageSource;
    private int lastDamageStamp;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobStamp;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;
    private boolean dead;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.GRAVITY)
                .add(Attributes.STEP_HEIGHT)
                .add(NeoForgeMod.SWIM_SPEED);
    }

    // ---- attributes and health ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    protected double getGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    // ---- age and size ----

    public boolean isBaby() {
        // Always false in this stub; the real method reports the entity's fall-flying (elytra
        // gliding) flag, so nothing counts as gliding here.
        return false;
    }

    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions().scale(getAgeScale());
    }

    // ---- hands ----

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHandItem : offhandItem;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHandItem = stack;
        else offhandItem = stack;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Whether using an item leaves the stack as it was (creative players). */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Adds the effect or merges it into the running one; true when something changed. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Unlike the real addEffect, this one makes no canBeAffected check and posts no NeoForge
        // effect events, so any effect is taken as given.
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    private void tickEffects() {
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    // ---- movement input ----

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean isFallFlying() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        aiStep();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && level() instanceof ServerLevel server) breathe(server);
        if (hurtTime > 0) hurtTime--;
        // A hit is remembered for 2 s, the attacker for 5 s.
        if (lastDamageSource != null && tickCount - lastDamageStamp > 40) lastDamageSource = null;
        if (lastHurtByMob != null && (tickCount - lastHurtByMobStamp > 100 || !lastHurtByMob.isAlive()))
            lastHurtByMob = null;
        tickEffects();
    }

    /** Air goes down with the eyes in a fluid the entity can drown in, and back up in the open. */
    private void breathe(ServerLevel server) {
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        FluidType eyeFluid = getEyeInFluidType();
        boolean inAir = eyeFluid.isAir() || level().getBlockState(eye).is(Blocks.BUBBLE_COLUMN);
        boolean canBreathe = inAir || !canDrownInFluidType(eyeFluid) || MobEffectUtil.hasWaterBreathing(this);
        LivingBreatheEvent event = new LivingBreatheEvent(this, canBreathe, 1, 4);
        NeoForge.EVENT_BUS.post(event);
        if (event.canBreathe()) {
            if (event.canRefillAir()) setAirSupply(Math.min(getAirSupply() + event.getRefillAirAmount(), getMaxAirSupply()));
        } else {
            setAirSupply(getAirSupply() - event.getConsumeAirAmount());
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                hurtServer(server, damageSources().drown(), 2.0F);
            }
        }
    }

    public boolean canDrownInFluidType(FluidType type) {
        return type.canDrown();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    /** NoAI, dead or otherwise frozen entities take no movement input. */
    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    /** Whether this side runs the entity's own AI and movement: the server. */
    public boolean isEffectiveAi() {
        return !level().isClientSide();
    }

    /** Thinks (serverAiStep), jumps, then moves by the input through travel and bumps into others. */
    public void aiStep() {
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && isEffectiveAi()) {
            if (isInWater() || isInLava()) jumpInLiquid();
            else if (onGround()) jumpFromGround();
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isEffectiveAi() && !isPassenger()) {
            travel(new Vec3(xxa, yya, zza));
            walkAnimation.update(Math.min((float) Math.sqrt(
                    Math.pow(getX() - xo, 2) + Math.pow(getZ() - zo, 2)) * 4.0F, 1.0F), 0.4F);
        }
        pushEntities();
    }

    protected void serverAiStep() {
    }

    protected void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
    }

    protected void jumpInLiquid() {
        setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
    }

    /**
     * Moves by the input: slowed in water or lava (sinking by a sixteenth of the gravity in water, a
     * quarter in lava, lifted against a bank), with ground friction and air drag on land, and gravity
     * unless switched off.
     */
    public void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            // The push in water or lava is a fixed 0.02 here; the real travel also scales it in
            // water by water movement efficiency and the SWIM_SPEED attribute, which this stub
            // never reads.
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement().scale(isInWater() ? 0.8 : 0.5);
            if (!isNoGravity()) motion = motion.add(0.0, -getGravity() / (isInWater() ? 16.0 : 4.0), 0.0);
            // A swimmer pushing against a bank with open air 0.6 above where it began the tick is lifted out.
            AABB lifted = getBoundingBox().move(motion.x, motion.y + 0.6 - getY() + yo, motion.z);
            if (horizontalCollision && level().noCollision(this, lifted) && !level().containsAnyLiquid(lifted)) {
                motion = new Vec3(motion.x, 0.3, motion.z);
            }
            setDeltaMovement(motion);
        } else {
            // Ground friction is fixed at 0.6; the real travel takes the friction of the block
            // under the entity, so ice and slime handle like any other ground here.
            float friction = onGround() ? 0.6F : 1.0F;
            float inertia = friction * 0.91F;
            float step = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
            moveRelative(step, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 motion = getDeltaMovement();
            double y = isNoGravity() ? motion.y : motion.y - getGravity();
            setDeltaMovement(motion.x * inertia, y * 0.98, motion.z * inertia);
        }
    }

    private void pushEntities() {
        AABB box = getBoundingBox();
        List<Entity> touching = level().getEntities(this, box, Entity::isPushable);
        for (Entity other : touching) other.push(this);
    }

    // ---- damage ----

    /**
     * Damage taken on the server: LivingIncomingDamageEvent may change or cancel it; a second hit
     * within the immunity window only deals what exceeds the first. True when damage was taken.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isRemoved() || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        amount = event.getAmount();
        if (invulnerableTime > INVULNERABLE_TICKS / 2) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = INVULNERABLE_TICKS;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        lastDamageSource = source;
        lastDamageStamp = tickCount;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobStamp = tickCount;
        }
        if (isDeadOrDying()) die(source);
        else makeSound(getHurtSound(source));
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // Takes the full amount off health; the real actuallyHurt first lowers it by armor,
        // effects and enchantments and drains absorption before health.
        setHealth(getHealth() - amount);
    }

    /** What /kill does to a living entity: it dies at once and is removed after its death time. */
    @Override
    public void kill(ServerLevel level) {
        if (isDeadOrDying()) return;
        setHealth(0.0F);
        die(damageSources().genericKill());
    }

    public void die(DamageSource source) {
        // Only marks death, records the source and plays the sound; the real die also posts
        // LivingDeathEvent, credits the killer and drops loot.
        if (dead) return;
        dead = true;
        lastDamageSource = source;
        makeSound(getDeathSound());
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    /** Falls of more than three blocks hurt one point per further block. */
    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        // The safe height is a fixed 3 blocks here; the real fall damage reads the safe fall
        // distance attribute and first posts LivingFallEvent.
        int damage = (int) Math.ceil((fallDistance - 3.0) * damageMultiplier);
        if (damage <= 0) return false;
        return level() instanceof ServerLevel server && hurtServer(server, source, damage);
    }

    /** Clear sight when no block with a collision shape lies on the line between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        // Samples the line every quarter block and skips both eye cells, where the real method
        // casts an exact collider ray, so a block the samples step past, or one in either eye
        // cell, does not block sight here.
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        double distance = from.distanceTo(to);
        if (distance > 128.0) return false;
        int steps = Math.max(1, (int) Math.ceil(distance * 4.0));
        BlockPos start = BlockPos.containing(from.x, from.y, from.z);
        BlockPos end = BlockPos.containing(to.x, to.y, to.z);
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.lerp(to, i / (double) steps);
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (pos.equals(start) || pos.equals(end)) continue;
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) return false;
        }
        return true;
    }

    // ---- sounds ----

    protected SoundEvent getHurtSound(DamageSource source) {
        // Null here and in getDeathSound, so makeSound stays silent; the real LivingEntity returns
        // the generic hurt and death sounds.
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    /** Babies squeak higher; every call varies a little. */
    public float getVoicePitch() {
        float spread = (random.nextFloat() - random.nextFloat()) * 0.2F;
        return spread + (isBaby() ? 1.5F : 1.0F);
    }

    public void makeSound(SoundEvent sound) {
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Active effects are not written, unlike the real save data, so they are gone after a
        // reload.
        output.putFloat("Health", health);
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
    }
}
