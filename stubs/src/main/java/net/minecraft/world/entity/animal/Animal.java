// Stand-in for Minecraft's Animal: food, love mode and breeding (BabyEntitySpawnEvent), feeding babies to grow.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

public abstract class Animal extends AgeableMob {
    /** Love mode lasts 600 ticks (30 s); parents wait 6000 ticks (5 min) before breeding again. */
    private static final int LOVE_TICKS = 600;
    private static final int PARENT_AGE_AFTER_BREEDING = 6000;

    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAnimalAttributes() {
        return Mob.createMobAttributes().add(Attributes.TEMPT_RANGE, 10.0);
    }

    /** Whether the stack is this animal's breeding food. */
    public abstract boolean isFood(ItemStack stack);

    @Override
    protected void customServerAiStep(ServerLevel level) {
        if (getAge() != 0) inLove = 0;
        super.customServerAiStep(level);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }

    /** Declared here because the mod's tests look up Animal.travel(Vec3) by reflection. */
    @Override
    public void travel(Vec3 input) {
        super.travel(input);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        resetLove();
        return super.hurtServer(level, source, amount);
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Breeding food puts an adult without cooldown in love, or makes a baby grow by a tenth of
     * its remaining time.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isFood(stack)) {
            int age = getAge();
            if (!level().isClientSide() && age == 0 && canFallInLove()) {
                usePlayerItem(player, hand, stack);
                setInLove(player);
                playEatingSound();
                return InteractionResult.SUCCESS_SERVER;
            }
            if (isBaby()) {
                usePlayerItem(player, hand, stack);
                ageUp((int) (-age / 20 * 0.1F));
                playEatingSound();
                return InteractionResult.SUCCESS;
            }
            if (level().isClientSide()) return InteractionResult.CONSUME;
        }
        return super.mobInteract(player, hand);
    }

    /** The eating sound has no sound event in this stand-in, so nothing is played. */
    protected void playEatingSound() {
    }

    /** Uses up one of the stack unless the player has infinite materials. */
    protected void usePlayerItem(Player player, InteractionHand hand, ItemStack stack) {
        stack.consume(1, player);
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(Player player) {
        inLove = LOVE_TICKS;
        if (player != null) loveCause = player.getUUID();
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    /** The player who fed this animal into love, while on this level. */
    public ServerPlayer getLoveCause() {
        if (loveCause == null) return null;
        for (var player : level().players()) {
            if (player instanceof ServerPlayer serverPlayer && player.getUUID().equals(loveCause)) return serverPlayer;
        }
        return null;
    }

    public boolean canMate(Animal partner) {
        return partner != this && partner.getClass() == getClass() && isInLove() && partner.isInLove();
    }

    /**
     * Makes the child, lets BabyEntitySpawnEvent change or cancel it, then places it at this
     * parent, finalises the parents and adds the child to the level.
     */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        BabyEntitySpawnEvent event = new BabyEntitySpawnEvent(this, partner, child);
        boolean cancelled = NeoForge.EVENT_BUS.post(event).isCanceled();
        child = event.getChild();
        if (cancelled) {
            resetLove();
            partner.resetLove();
            return;
        }
        if (child == null) return;
        child.setBaby(true);
        child.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        finalizeSpawnChildFromBreeding(level, partner, child);
        level.addFreshEntity(child);
    }

    /** Both parents get their breeding cooldown and leave love mode. */
    public void finalizeSpawnChildFromBreeding(ServerLevel level, Animal partner, AgeableMob child) {
        setAge(PARENT_AGE_AFTER_BREEDING);
        partner.setAge(PARENT_AGE_AFTER_BREEDING);
        resetLove();
        partner.resetLove();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("InLove", inLove);
        if (loveCause != null) output.store("LoveCause", UUIDUtil.CODEC, loveCause);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inLove = input.getIntOr("InLove", 0);
        loveCause = input.read("LoveCause", UUIDUtil.CODEC).orElse(null);
    }
}
