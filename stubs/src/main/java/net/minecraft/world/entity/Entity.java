// Stand-in for Minecraft's Entity: position, motion, rotation, fluids, riding, removal, synced data and save hooks.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Air supply in ticks (15 s). */
    private static final int TOTAL_AIR_SUPPLY = 300;

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private AABB bb;
    private EntityDimensions dimensions;

    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;

    /**
     * These states are plain fields in this stub and stay out of entityData, while in the game
     * no-gravity, sprinting, swimming, sneaking, invisibility, air supply and the custom name are
     * synced entity data that clients receive.
     */
    private boolean noGravity;
    private boolean sprinting;
    private boolean swimming;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private boolean invisible;
    private int remainingFireTicks;
    private int airSupply = TOTAL_AIR_SUPPLY;
    private Component customName;
    private boolean customNameVisible;

    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private boolean inLava;

    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private boolean addedToLevel;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = Mth.createInsecureUUID(random);
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public PlayerTeam getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    // ---- ticking ----

    /** One game tick: remembers the old position and runs baseTick. */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        xRotO = xRot;
        yRotO = yRot;
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        updateFluidInteraction();
        if (inLava) fallDistance *= 0.5;
        // A burning entity only counts down here, while the game also hurts it once a second with
        // on-fire damage unless it is fire immune.
        if (remainingFireTicks > 0) {
            if (wasTouchingWater) remainingFireTicks = 0;
            else remainingFireTicks--;
        }
        // Fallen out of the world.
        if (getY() < level.getMinY() - 64) discard();
    }

    /**
     * Refreshes the water and lava state from the fluids around the body and at the eyes.
     * Looked up by name through reflection by the mod's game tests.
     */
    protected void updateFluidInteraction() {
        // No fluid current pushes the entity in this stub, while the game adds flowing water's
        // push to its motion.
        wasTouchingWater = getFluidHeight(FluidTags.WATER) > 0.0;
        inLava = getFluidHeight(FluidTags.LAVA) > 0.0;
        wasEyeInWater = isEyeInFluid(FluidTags.WATER);
        if (wasTouchingWater) {
            fallDistance = 0.0;
            remainingFireTicks = 0;
        }
    }

    /**
     * How deep the body stands in the fluid: the highest fluid surface in the cells its box touches,
     * above the feet; 0 when not in it.
     */
    public double getFluidHeight(TagKey<Fluid> fluid) {
        // This stub measures anew on each call, while the game returns the height recorded during
        // the entity's last tick.
        AABB box = getBoundingBox().inflate(-0.001);
        double height = 0.0;
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState state = level.getFluidState(pos);
                    if (state.isEmpty() || !state.is(fluid)) continue;
                    double top = y + state.getHeight(level, pos);
                    if (top >= box.minY) height = Math.max(height, top - box.minY);
                }
            }
        }
        return height;
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        // This stub checks the fluid at the eye itself on each call, while the game answers from
        // its per-tick record, taken a ninth of a block below the eye as getEyeInFluidType does.
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        FluidState state = level.getFluidState(eye);
        return !state.isEmpty() && state.is(fluid) && getEyeY() < eye.getY() + state.getHeight(level, eye);
    }

    /** The fluid the game counts the eyes in: a ninth of a block below the eye, if the fluid reaches above that. */
    public FluidType getEyeInFluidType() {
        double eyeY = getEyeY() - 0.11111111F;
        BlockPos eye = BlockPos.containing(getX(), eyeY, getZ());
        FluidState state = level.getFluidState(eye);
        return eye.getY() + state.getHeight(level, eye) > eyeY ? state.getFluidType() : NeoForgeMod.EMPTY_TYPE.value();
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    /** Fluid depth above which a swimming mob jumps to stay afloat. */
    public double getFluidJumpThreshold() {
        return getEyeHeight() < 0.4 ? 0.0 : 0.4;
    }

    public boolean isUnderWater() {
        return wasEyeInWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    // ---- position and bounds ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = dimensions.makeBoundingBox(position);
        levelCallback.onMove();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and makes the old position the same, so nothing is interpolated. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        xOld = xo = x;
        yOld = yo = y;
        zOld = zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Re-reads the size (after growing up, for example) and rebuilds the box around the feet. */
    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        bb = dimensions.makeBoundingBox(position);
    }

    public Pose getPose() {
        // Always STANDING in this stub, while the game reads a synced pose that setPose changes.
        return Pose.STANDING;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- rotation ----

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
    }

    /** Unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored in this stub, while the game blends the previous and current
        // rotation by it.
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
    }

    /** Pushes this entity and the other apart, as bodies bumping into each other do. */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other)) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double distance = Math.sqrt(max);
        dx /= distance;
        dz /= distance;
        double scale = Math.min(1.0, 1.0 / distance) * 0.05;
        dx *= scale;
        dz *= scale;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }

    public boolean isPushable() {
        return false;
    }

    private boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && vehicle == other.vehicle;
    }

    /** Adds the input, turned to the entity's heading and scaled by speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 step = (length > 1.0 ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180.0F));
        float cos = Mth.cos(getYRot() * ((float) Math.PI / 180.0F));
        setDeltaMovement(getDeltaMovement().add(step.x * cos - step.z * sin, step.y, step.z * cos + step.x * sin));
    }

    /**
     * Moves by the given step as far as the collision boxes of the blocks let it: cut along Y, then
     * X, then Z. On the ground (or landing) a cut sideways step is tried again raised by at most
     * maxUpStep() and set back down; it is taken when it gets further. A cut sideways step sets
     * horizontalCollision and stops that part of the motion; landing on a box ends the fall
     * (onGround, fall damage).
     */
    public void move(MoverType type, Vec3 step) {
        AABB box = getBoundingBox();
        List<AABB> blocks = new ArrayList<>();
        // Only block boxes stop the step in this stub, while the game also collides with the world
        // border and with entities such as boats, and slows movement by the block's speed factor.
        for (VoxelShape shape : level.getBlockCollisions(this, box.expandTowards(step.x, step.y, step.z)
                .expandTowards(0.0, maxUpStep(), 0.0))) blocks.addAll(shape.toAabbs());
        Vec3 moved = collide(box, step, blocks);
        if ((onGround() || step.y < 0.0 && moved.y != step.y) && (moved.x != step.x || moved.z != step.z)) {
            AABB from = box.move(0.0, moved.y, 0.0);
            Vec3 raised = collide(from, new Vec3(step.x, maxUpStep(), step.z), blocks);
            double down = clip(from.move(raised), blocks, 1, -raised.y);
            if (raised.horizontalDistanceSqr() > moved.horizontalDistanceSqr()) {
                moved = raised.add(0.0, moved.y + down, 0.0);
            }
        }
        horizontalCollision = moved.x != step.x || moved.z != step.z;
        minorHorizontalCollision = false;
        verticalCollision = moved.y != step.y;
        verticalCollisionBelow = verticalCollision && step.y < 0.0;
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        setOnGround(verticalCollisionBelow);
        Vec3 motion = getDeltaMovement();
        // Vertical motion is zeroed on any vertical hit here, while in the game the block landed
        // on decides, so slime blocks and beds bounce the entity.
        setDeltaMovement(moved.x != step.x ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y,
                moved.z != step.z ? 0.0 : motion.z);
        if (onGround()) {
            if (fallDistance > 0.0) {
                double fell = fallDistance;
                fallDistance = 0.0;
                causeFallDamage(fell, 1.0F, damageSources().fall());
            }
        } else if (moved.y < 0.0) {
            fallDistance -= moved.y;
        }
    }

    /** The step the box can take among the block boxes, cut along Y, then X, then Z. */
    private static Vec3 collide(AABB box, Vec3 step, List<AABB> blocks) {
        // X is always cut before Z in this stub, while the game cuts the larger horizontal part
        // first and so takes Z before X when |x| < |z|.
        double y = clip(box, blocks, 1, step.y);
        double x = clip(box.move(0.0, y, 0.0), blocks, 0, step.x);
        double z = clip(box.move(x, y, 0.0), blocks, 2, step.z);
        return new Vec3(x, y, z);
    }

    /** How far the box goes along one axis (0 x, 1 y, 2 z) before it meets a block box beside it on the other two. */
    private static double clip(AABB box, List<AABB> blocks, int axis, double distance) {
        double[] self = {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
        for (AABB block : blocks) {
            double[] other = {block.minX, block.minY, block.minZ, block.maxX, block.maxY, block.maxZ};
            boolean beside = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis) beside &= other[a] < self[a + 3] - 1.0E-7 && other[a + 3] > self[a] + 1.0E-7;
            }
            if (beside && distance > 0.0 && other[axis] >= self[axis + 3] - 1.0E-7) {
                distance = Math.min(distance, other[axis] - self[axis + 3]);
            } else if (beside && distance < 0.0 && other[axis + 3] <= self[axis] + 1.0E-7) {
                distance = Math.max(distance, other[axis + 3] - self[axis]);
            }
        }
        return distance;
    }

    /** How high a step the entity walks up without jumping. */
    public float maxUpStep() {
        return 0.0F;
    }

    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Downward acceleration per tick. */
    protected double getGravity() {
        // Fixed at 0.04 whatever isNoGravity says, while the game gives 0 to a no-gravity entity
        // and otherwise each type's default, which is 0 for a plain entity.
        return 0.04;
    }

    // ---- flags ----

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** A sneaking entity shows its name tag only close by. */
    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisibleTo(Player viewer) {
        // Only the flag counts in this stub, while the game lets spectators and team-mates that
        // can see friendly invisibles see the entity.
        return isInvisible();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** Invulnerable to everything, as an invulnerable entity is to all but creative players. */
    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public int getMaxAirSupply() {
        return TOTAL_AIR_SUPPLY;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getName() {
        // Without a custom name this is the type's toString as literal text, while the game gives
        // the type's translatable description.
        return customName != null ? customName : Component.literal(type.toString());
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public boolean shouldShowName() {
        return isCustomNameVisible() && hasCustomName();
    }

    /** The synced values, as the server's entity tracker reads them to send to clients. */
    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- damage and interaction ----

    /** Plain entities take no damage; living ones override this. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public boolean isSilent() {
        // Never silent in this stub, while the game reads a synced flag set by the Silent save
        // key.
        return false;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void gameEvent(Holder<GameEvent> event, Entity cause) {
        level.gameEvent(cause, event, position);
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvents) {
        // Only riding itself or the same vehicle again is refused here, while the game also
        // refuses a vehicle that cannot take the passenger and a loop of riders.
        if (vehicle == this || this.vehicle == vehicle) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    // ---- removal and level membership ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** What /kill does: plain entities are simply removed. */
    public void kill(ServerLevel level) {
        // The game also sends the entity-die game event here, and this stub does not.
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /** Marks the entity removed, lets go of riders and vehicle and tells the level to drop it. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity passenger : getPassengers()) passenger.stopRiding();
        // The level drops the entity from its list.
        levelCallback.onRemove(reason);
        levelCallback = EntityInLevelCallback.NULL;
        if (addedToLevel) onRemovedFromLevel();
    }

    public void setLevelCallback(EntityInLevelCallback callback) {
        levelCallback = callback;
    }

    public void onAddedToLevel() {
        addedToLevel = true;
    }

    public void onRemovedFromLevel() {
        addedToLevel = false;
    }

    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    /** Takes over the saved state of the entity this one replaces (dimension change, respawn). */
    public void restoreFrom(Entity original) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        original.saveWithoutId(output);
        load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
    }

    // ---- saving ----

    public void saveWithoutId(ValueOutput output) {
        // Position, motion and rotation go under separate keys in this stub, while the game saves
        // them as the lists Pos, Motion and Rotation.
        output.putDouble("PosX", getX());
        output.putDouble("PosY", getY());
        output.putDouble("PosZ", getZ());
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", getYRot());
        output.putFloat("Pitch", getXRot());
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (customName != null) output.store("CustomName", ComponentSerialization.CODEC, customName);
        if (customNameVisible) output.putBoolean("CustomNameVisible", true);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (persistentData != null) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("PosX", getX()), input.getDoubleOr("PosY", getY()), input.getDoubleOr("PosZ", getZ()));
        setDeltaMovement(input.getDoubleOr("MotionX", 0.0), input.getDoubleOr("MotionY", 0.0),
                input.getDoubleOr("MotionZ", 0.0));
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        airSupply = input.getIntOr("Air", TOTAL_AIR_SUPPLY);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(saved -> uuid = saved);
        customName = input.read("CustomName", ComponentSerialization.CODEC).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(tag -> persistentData = tag);
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " id=" + id + " at " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        /** Whether the entity is gone for good (rather than unloaded or moved). */
        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

    }
}
