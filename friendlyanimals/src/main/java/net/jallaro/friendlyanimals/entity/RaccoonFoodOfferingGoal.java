/*
 * Runs a raccoon's food-gift behaviour as an AI goal. canUse finds the nearest qualifying player
 * the raccoon can see and reach, and start draws one food. tick then moves the raccoon's offering
 * phase through FIND, CARRY, PRESENT and TOSS, and releaseGift throws the item toward the player.
 * The goal's fields hold per-run state that start resets and stop clears, while the raccoon holds
 * the phase, its start tick, the shown item and the cooldown. Each player carries a reservation
 * tick in persistent data, written once a gift is spawned, which keeps new runs from choosing them
 * until it passes.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.EnumSet;

import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class RaccoonFoodOfferingGoal extends Goal {

    /**
     * Key in the player's persistent data for the game tick before which valid rejects that player
     * for a new run.
     */
    private static final String PLAYER_NEXT = "FriendlyAnimalsNextRaccoonOffering";
    /**
     * One entry is drawn uniformly in start; FIND and releaseGift both check the drawn stack for
     * food and consumable components before showing or dropping it.
     */
    private static final Item[] FOODS = {
            Items.APPLE,
            Items.CARROT,
            Items.SWEET_BERRIES
    };

    private final FriendlyAnimal raccoon;
    private Player recipient;
    private Path path;
    /**
     * Game tick at which canContinueToUse ends the run, 256 ticks after start whatever phase has
     * been reached.
     */
    private long expiresAt;
    /**
     * Earliest tick for the next CARRY repath; zero forces one on the next CARRY tick.
     */
    private long nextPathAt;
    /**
     * Set by stop so canContinueToUse fails until start clears it again.
     */
    private boolean finished;
    /**
     * True once releaseGift has run; it keeps the just-reserved recipient valid and stops TOSS
     * from dropping a second gift.
     */
    private boolean released;
    private ItemStack pending = ItemStack.EMPTY;

    public RaccoonFoodOfferingGoal(FriendlyAnimal raccoon) {
        this.raccoon = raccoon;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Shared by canUse and canContinueToUse, so any of these states both prevents a start and ends
     * a run already under way.
     */
    private boolean eligible() {
        if (raccoon.getSpecies() != AnimalSpecies.RACCOON || !RaccoonFoodConfig.enabled()
                || !raccoon.isAlive()
                || raccoon.isBaby() || raccoon.isNoAi() || raccoon.isInLove() || raccoon.isLeashed()
                || raccoon.isPassenger() || raccoon.isInWater() || raccoon.isInLava()
                || raccoon.isOnFire() || raccoon.hurtTime != 0) {
            return false;
        }
        return !raccoon.getPhase().blocksMovement();
    }

    /**
     * Range is compared squared, e.g. a configured range of 8 allows distanceToSqr up to 64.
     */
    private boolean valid(Player player) {
        long now = raccoon.level().getGameTime();
        long reservedUntil = player.getPersistentData().getLongOr(PLAYER_NEXT, 0L);
        // The reservation passes when it has expired (a missing key reads as 0), when it lies more
        // than 1,728,000 ticks (24·60·60·20) ahead, or while released is set, so the player who
        // just got the gift stays valid for the rest of TOSS.
        return player.isAlive() && !player.isSpectator()
                && player.level() == raccoon.level()
                && !player.isPassenger()
                && !player.isInWater() && !player.isInLava()
                && raccoon.distanceToSqr(player)
                <= RaccoonFoodConfig.range() * RaccoonFoodConfig.range()
                && (released || reservedUntil <= now
                || reservedUntil > now + 24L * 60L * 60L * 20L);
    }

    @Override
    public boolean canUse() {
        if (!(raccoon.level() instanceof ServerLevel) || !raccoon.onGround() || !eligible()
                || raccoon.getOfferingCooldownTicks() > 0) return false;
        // Reset before the search below, since valid would otherwise let a reserved player through
        // after a previous run that ended following its release.
        released = false;
        // Called before the chance roll, so an attempt that passes the checks above but then fails
        // the roll, the player search or the path test still goes through this 600-tick delay.
        raccoon.delayOffering(600);
        if (raccoon.getRandom().nextDouble() >= RaccoonFoodConfig.chance()) return false;
        recipient = raccoon.level().getNearestPlayer(
                raccoon.getX(), raccoon.getY(), raccoon.getZ(), RaccoonFoodConfig.range(),
                entity -> entity instanceof Player candidate && valid(candidate));
        if (recipient == null || !raccoon.getSensing().hasLineOfSight(recipient)) return false;
        // This path only proves reachability; CARRY builds its own paths later.
        path = raccoon.getNavigation().createPath(recipient, 0);
        return path != null && path.canReach();
    }

    @Override
    public void start() {
        raccoon.delayOffering(RaccoonFoodConfig.cooldownTicks());
        // Hard limit for the whole run: 256 ticks, 12.8 seconds at 20 ticks per second.
        expiresAt = raccoon.level().getGameTime() + 256L;
        nextPathAt = 0L;
        finished = released = false;
        pending = new ItemStack(FOODS[raccoon.getRandom().nextInt(FOODS.length)]);
        raccoon.getNavigation().stop();
        // The raccoon shows no item during FIND; pending is handed over only when FIND ends.
        raccoon.setOfferingItem(ItemStack.EMPTY);
        raccoon.setOfferingPhase(RaccoonOfferingPhase.FIND);
    }

    @Override
    public boolean canContinueToUse() {
        return !finished && eligible() && recipient != null && valid(recipient)
                && raccoon.getOfferingPhase() != RaccoonOfferingPhase.NONE
                && raccoon.level().getGameTime() < expiresAt;
    }

    /**
     * Ticking every game tick keeps the elapsed-tick thresholds below exact.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * True within 1.5 blocks (2.25 squared), under one block of height difference, with line of
     * sight; it gates entry to PRESENT and the fallbacks in PRESENT and TOSS.
     */
    private boolean besideRecipient() {
        return raccoon.onGround() && raccoon.distanceToSqr(recipient) <= 2.25D
                && Math.abs(raccoon.getY() - recipient.getY()) < 1.0D
                && raccoon.getSensing().hasLineOfSight(recipient);
    }

    @Override
    public void tick() {
        // tick ends the run itself as soon as a continue condition fails.
        if (!canContinueToUse()) {
            stop();
            return;
        }

        long now = raccoon.level().getGameTime();
        // Each threshold below counts from the start tick of the current phase.
        long elapsed = now - raccoon.getOfferingPhaseStartTick();
        raccoon.getLookControl().setLookAt(recipient, 30.0F, 30.0F);

        switch (raccoon.getOfferingPhase()) {
            case FIND -> {
                raccoon.getNavigation().stop();
                // The food appears and carrying begins only after 20 ticks in FIND.
                if (elapsed >= 20L) {
                    if (!pending.has(DataComponents.FOOD)
                            || !pending.has(DataComponents.CONSUMABLE)) {
                        stop();
                        return;
                    }
                    raccoon.setOfferingItem(pending);
                    raccoon.setOfferingPhase(RaccoonOfferingPhase.CARRY);
                }
            }
            case CARRY -> {
                if (besideRecipient()) {
                    raccoon.getNavigation().stop();
                    raccoon.setOfferingPhase(RaccoonOfferingPhase.PRESENT);
                    break;
                }
                // Re-plans at most once every 20 ticks; an unreachable player ends the run.
                if (now >= nextPathAt) {
                    nextPathAt = now + 20L;
                    Path updated = raccoon.getNavigation().createPath(recipient, 0);
                    if (updated == null || !updated.canReach()) {
                        stop();
                        return;
                    }
                    // Speed is 1.25 beyond 4 blocks (squared 16) and 0.7 nearer, e.g. at 5 blocks
                    // distanceToSqr is 25, so 1.25.
                    raccoon.getNavigation().moveTo(updated,
                            raccoon.distanceToSqr(recipient) > 16.0D ? 1.25D : 0.7D);
                }
            }
            case PRESENT -> {
                raccoon.getNavigation().stop();
                if (!besideRecipient()) {
                    raccoon.setOfferingPhase(RaccoonOfferingPhase.CARRY);
                    // Zeroing nextPathAt makes the next CARRY tick repath immediately.
                    nextPathAt = 0L;
                    break;
                }
                if (elapsed >= 24L) raccoon.setOfferingPhase(RaccoonOfferingPhase.TOSS);
            }
            case TOSS -> {
                raccoon.getNavigation().stop();
                // Before the release the player must stay beside; afterwards only the remaining
                // ticks run out.
                if (!released && !besideRecipient()) {
                    stop();
                    return;
                }
                // The gift drops at tick 6 of TOSS and the run ends at tick 12.
                if (!released && elapsed >= 6L) releaseGift();
                if (elapsed >= 12L) stop();
            }
            default -> stop();
        }
    }

    /**
     * released is set and pending emptied before any check, so a run drops at most one stack even
     * when this returns early.
     */
    private void releaseGift() {
        released = true;
        ItemStack gift = pending;
        pending = ItemStack.EMPTY;
        raccoon.setOfferingItem(ItemStack.EMPTY);
        if (!(raccoon.level() instanceof ServerLevel level) || gift.isEmpty()
                || !gift.has(DataComponents.FOOD) || !gift.has(DataComponents.CONSUMABLE))
            return;

        Vec3 toward = recipient.position().subtract(raccoon.position());
        double distance = Math.sqrt(toward.x * toward.x + toward.z * toward.z);
        // Only horizontal distance is used; below 0.001 the direction is zeroed rather than
        // divided, so the item just pops upward.
        double dx = distance < 0.001D ? 0.0D : toward.x / distance;
        double dz = distance < 0.001D ? 0.0D : toward.z / distance;
        ItemEntity dropped = new ItemEntity(level,
                raccoon.getX() + dx * 0.25D, raccoon.getY() + 0.4D,
                raccoon.getZ() + dz * 0.25D, gift);
        dropped.setDefaultPickUpDelay();
        // Speed grows with distance, clamped to 0.025–0.16: at 1.5 blocks (1.5 − 0.25)/9 ≈ 0.139;
        // at 0.3 blocks it would be 0.0056, so 0.025 is used.
        double speed = Math.min(0.16D, Math.max(0.025D, (distance - 0.25D) / 9.0D));
        dropped.setDeltaMovement(dx * speed, 0.10D, dz * speed);
        // The recipient is reserved for the configured player cooldown only if the item entity was
        // actually added.
        if (level.addFreshEntity(dropped)) {
            recipient.getPersistentData().putLong(PLAYER_NEXT,
                    level.getGameTime() + RaccoonFoodConfig.playerCooldownTicks());
        }
    }

    /**
     * Called from tick as well as by the goal selector; setting finished keeps later ticks from
     * continuing the run.
     */
    @Override
    public void stop() {
        raccoon.getNavigation().stop();
        raccoon.clearOffering();
        pending = ItemStack.EMPTY;
        recipient = null;
        path = null;
        finished = true;
    }
}
