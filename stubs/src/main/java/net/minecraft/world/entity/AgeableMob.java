// Stand-in for Minecraft's AgeableMob: baby/adult age that counts toward 0 each tick, age lock and breeding offspring.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AgeableMob extends PathfinderMob {
    /** A new baby needs 24000 ticks (20 minutes) to grow up. */
    public static final int BABY_START_AGE = -24000;

    protected int age;
    private boolean ageLocked;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** A spawn group makes some of its later members babies, by its chance. */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData data) {
        if (data == null) data = new AgeableMobGroupData(true);
        AgeableMobGroupData group = (AgeableMobGroupData) data;
        if (group.isShouldSpawnBaby() && group.getGroupSize() > 0
                && random.nextFloat() <= group.getBabySpawnChance()) {
            setAge(BABY_START_AGE);
        }
        group.increaseGroupSizeByOne();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /** The child of this mob and the partner, or null for none. */
    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    public int getAge() {
        return age;
    }

    /** Negative is a baby counting up to 0; positive is an adult's breeding cooldown counting down. */
    public void setAge(int age) {
        int old = this.age;
        this.age = age;
        if (old < 0 != age < 0) {
            refreshDimensions();
            ageBoundaryReached();
        }
    }

    /** Moves a baby's age toward adulthood by the given seconds. */
    public void ageUp(int seconds) {
        setAge(Math.min(0, getAge() + seconds * 20));
    }

    @Override
    public boolean isBaby() {
        return getAge() < 0;
    }

    public void setBaby(boolean baby) {
        setAge(baby ? BABY_START_AGE : 0);
    }

    public boolean canAgeUp() {
        return isBaby() && !ageLocked;
    }

    public boolean isAgeLocked() {
        return ageLocked;
    }

    public void setAgeLocked(boolean locked) {
        ageLocked = locked;
    }

    /** Called when the mob turns from baby to adult or back. */
    protected void ageBoundaryReached() {
    }

    /** A golden dandelion on a baby locks its age, or unlocks it again. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isBaby() && stack.is(Items.GOLDEN_DANDELION)) {
            if (!level().isClientSide()) {
                setAgeLocked(!ageLocked);
                stack.consume(1, player);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (isAlive() && !level().isClientSide() && !ageLocked) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Age", getAge());
        output.putBoolean("AgeLocked", ageLocked);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setAge(input.getIntOr("Age", 0));
        ageLocked = input.getBooleanOr("AgeLocked", false);
    }

    public static class AgeableMobGroupData implements SpawnGroupData {
        private int groupSize;
        private final boolean shouldSpawnBaby;
        private final float babySpawnChance;

        public AgeableMobGroupData(boolean shouldSpawnBaby, float babySpawnChance) {
            this.shouldSpawnBaby = shouldSpawnBaby;
            this.babySpawnChance = babySpawnChance;
        }

        public AgeableMobGroupData(boolean shouldSpawnBaby) {
            this(shouldSpawnBaby, 0.05F);
        }

        public AgeableMobGroupData(float babySpawnChance) {
            this(true, babySpawnChance);
        }

        public int getGroupSize() {
            return groupSize;
        }

        public void increaseGroupSizeByOne() {
            groupSize++;
        }

        public boolean isShouldSpawnBaby() {
            return shouldSpawnBaby;
        }

        public float getBabySpawnChance() {
            return babySpawnChance;
        }
    }
}
