/*
 * Runs two species-specific behaviours for a FriendlyAnimal, timed by the world's game clock. An
 * opossum that is calm on safe ground lies down for 180 ticks and stops navigating when a
 * sprinting player comes within 3 blocks or a visible mob within 4 blocks targets it. A seal in
 * stable rest is woken by a player within 3 blocks. SocialRestGoal walks an adult seal to a
 * resting seal and poses it FALL_ASLEEP there. tickPose, interrupt and the goal share the
 * nextFeign and nextSocial deadlines, both measured in game-time ticks.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class AnimalPersonality {
    private final FriendlyAnimal animal;
    /**
     * Earliest game tick at which tickPose may start a new opossum feign.
     */
    private long nextFeign;
    /**
     * Earliest game tick at which SocialRestGoal.canUse may try again.
     */
    private long nextSocial;
    /**
     * Ticks left in the current feign; zero means no feign is running.
     */
    private int feignTicks;

    AnimalPersonality(FriendlyAnimal animal) {
        this.animal = animal;
    }

    public boolean playingDead() {
        return this.feignTicks > 0;
    }

    /**
     * Shared gate for both behaviours: alive with AI, species enabled in config, on the ground,
     * not in water or lava, not burning, riding, leashed or in love, and not recently hurt
     * (hurtTime 0). During a feign, any failed condition makes tickPose call interrupt.
     */
    private boolean safeGround() {
        return this.animal.isAlive()
            && !this.animal.isNoAi()
            && this.animal.getSpecies().config().isEnabled()
            && this.animal.onGround()
            && !this.animal.isInWater()
            && !this.animal.isInLava()
            && !this.animal.isOnFire()
            && !this.animal.isPassenger()
            && !this.animal.isLeashed()
            && !this.animal.isInLove()
            && this.animal.hurtTime == 0;
    }

    /**
     * Returns the first matching player from the box query, not the nearest, so callers only
     * compare it with null. The inflated box is a cube, and the squared-distance test trims it to
     * a sphere: range 3 keeps players at squared distance 9 or less. When sprinting is false, the
     * sprint test is skipped.
     */
    private Player approaching(final double range, final boolean sprinting) {
        return this.animal.level()
            .getEntitiesOfClass(Player.class, this.animal.getBoundingBox().inflate(range), player -> player.isAlive()
                && !player.isSpectator()
                && !player.isCreative()
                && !player.isShiftKeyDown()
                && (!sprinting || player.isSprinting())
                && this.animal.distanceToSqr(player) <= range * range
                && this.animal.hasLineOfSight(player))
            .stream()
            .findFirst()
            .orElse(null);
    }

    /**
     * Wakes the animal only if a feign was running, but always pushes both deadlines from now: 600
     * ticks until the next feign and 400 until the next social rest.
     */
    public void interrupt() {
        if (this.feignTicks > 0) {
            this.feignTicks = 0;
            this.animal.personalityWake();
        }
        final long now = this.animal.level().getGameTime();
        this.nextFeign = now + 600L;
        this.nextSocial = now + 400L;
    }

    /**
     * Each call during a feign counts it down by one. Returns true when the feign holds the pose
     * this call or has just started, and false otherwise.
     */
    boolean tickPose() {
        final long now = this.animal.level().getGameTime();
        if (this.animal.getSpecies() == AnimalSpecies.OPOSSUM) {
            if (this.feignTicks > 0) {
                // The feign lasts only while the ground stays safe and the phase is still a
                // resting one; otherwise interrupt ends it and sets the cooldowns.
                if (this.safeGround() && this.animal.getPhase().isResting()) {
                    this.animal.getNavigation().stop();
                    // Natural expiry wakes the animal without calling interrupt, so nextFeign
                    // stays at the start tick plus 780.
                    if (--this.feignTicks == 0) {
                        this.animal.personalityWake();
                    } else if (this.animal.getPhase() == AnimalPhase.LIE_DOWN
                        && now - this.animal.getPhaseStartTick() >= this.animal.getSpecies().durationTicks(AnimalPhase.LIE_DOWN)) {
                        // Once LIE_DOWN has run for its species duration, the pose switches to
                        // LYING for whatever remains of the 180-tick count.
                        this.animal.personalityPose(AnimalPhase.LYING, this.feignTicks);
                    }
                    return true;
                }
                this.interrupt();
                return false;
            }
            // Start checks run only on every tenth tickCount, after the cooldown has passed, on
            // safe ground and while calm.
            if (now >= this.nextFeign
                && this.animal.tickCount % 10 == 0
                && this.safeGround()
                && this.animal.personalityCalm()) {
                // Triggers on a sprinting player within 3 blocks, or on any other live mob inside
                // the 4-block box that targets this animal and is in its line of sight.
                final boolean targeted = this.approaching(3.0, true) != null || !this.animal.level()
                    .getEntitiesOfClass(
                        Mob.class,
                        this.animal.getBoundingBox().inflate(4.0),
                        mob -> mob != this.animal && mob.isAlive() && mob.getTarget() == this.animal && this.animal.hasLineOfSight(mob)
                    )
                    .isEmpty();
                if (targeted) {
                    this.feignTicks = 180;
                    // 780 is the 180-tick feign plus 600 ticks, so after a feign that runs its
                    // full length the next one can start 600 ticks later.
                    this.nextFeign = now + 780L;
                    this.animal.getNavigation().stop();
                    this.animal.personalityPose(AnimalPhase.LIE_DOWN, this.feignTicks);
                    return true;
                }
            }
        } else if (this.animal.getSpecies() == AnimalSpecies.SEAL
            && this.animal.tickCount % 10 == 0
            && this.animal.getPhase().isStableRest()
            && this.approaching(3.0, false) != null) {
            // Seal branch: this wake does not depend on nextSocial, but it holds SocialRestGoal
            // off for 400 ticks.
            this.animal.personalityWake();
            this.nextSocial = now + 400L;
        }
        return false;
    }

    Goal socialRestGoal() {
        return new SocialRestGoal();
    }

    /**
     * Uses MOVE and LOOK flags. canUse picks the companion and the destination and checks that a
     * path reaches it; tick steers and settles the seal; stop sets a minimum cooldown.
     */
    private final class SocialRestGoal extends Goal {
        private FriendlyAnimal companion;
        private Vec3 destination;
        private int ticks;

        SocialRestGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            final long now = AnimalPersonality.this.animal.level().getGameTime();
            if (AnimalPersonality.this.animal.getSpecies() != AnimalSpecies.SEAL
                || AnimalPersonality.this.animal.isBaby()
                || now < AnimalPersonality.this.nextSocial
                || !AnimalPersonality.this.safeGround()
                || !AnimalPersonality.this.animal.personalityCalm()
                || AnimalPersonality.this.approaching(4.0, false) != null) {
                return false;
            }
            // Set before the search so that a failed attempt is retried at most every 40 ticks.
            AnimalPersonality.this.nextSocial = now + 40L;
            // Chooses the nearest adult seal in the 8-block box that is alive, on the ground, out
            // of water, in stable rest and in line of sight.
            this.companion = AnimalPersonality.this.animal.level().getEntitiesOfClass(
                    FriendlyAnimal.class,
                    AnimalPersonality.this.animal.getBoundingBox().inflate(8.0),
                    other -> other != AnimalPersonality.this.animal
                        && other.getSpecies() == AnimalSpecies.SEAL
                        && other.isAlive()
                        && other.onGround()
                        && !other.isInWater()
                        && !other.isBaby()
                        && other.getPhase().isStableRest()
                        && AnimalPersonality.this.animal.hasLineOfSight(other)
                )
                .stream()
                .min(Comparator.comparingDouble(AnimalPersonality.this.animal::distanceToSqr))
                .orElse(null);
            if (this.companion == null) {
                return false;
            }
            // Horizontal vector from the companion to this seal, with height zeroed.
            final Vec3 away = AnimalPersonality.this.animal.position().subtract(this.companion.position()).multiply(1.0, 0.0, 1.0);
            // Rejects seals less than 0.1 blocks apart horizontally, where there is no usable
            // direction to normalize.
            if (away.lengthSqr() < 0.01) {
                return false;
            }
            // Example: a seal 5 blocks east of its companion gets a spot 1.2 blocks east of the
            // companion, at the companion's height.
            this.destination = this.companion.position().add(away.normalize().scale(1.2));
            final Path path = AnimalPersonality.this.animal.getNavigation().createPath(this.destination.x, this.destination.y, this.destination.z, 0);
            return path != null && path.canReach();
        }

        @Override
        public void start() {
            this.ticks = 0;
            AnimalPersonality.this.animal.getNavigation().moveTo(this.destination.x, this.destination.y, this.destination.z, 0.75);
        }

        @Override
        public boolean canContinueToUse() {
            // Capped at 180 ticks. When tick settles the seal it sets ticks to 180, so this check
            // then fails and stop runs.
            return this.ticks < 180
                && this.companion != null
                && this.companion.isAlive()
                && this.companion.getPhase().isStableRest()
                && AnimalPersonality.this.safeGround()
                && AnimalPersonality.this.animal.personalityCalm()
                && AnimalPersonality.this.approaching(4.0, false) == null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ++this.ticks;
            AnimalPersonality.this.animal.getLookControl().setLookAt(this.companion, 15.0F, 15.0F);
            // Settle within 1.3 blocks of the spot and 1.7 to 3.4 blocks from the companion.
            if (AnimalPersonality.this.animal.position().distanceToSqr(this.destination) < 1.3 * 1.3
                && AnimalPersonality.this.animal.distanceToSqr(this.companion) >= 1.7 * 1.7
                && AnimalPersonality.this.animal.distanceToSqr(this.companion) <= 3.4 * 3.4) {
                // Settling stops navigation, poses the seal FALL_ASLEEP for 300 ticks and blocks
                // another social rest for 600 ticks.
                AnimalPersonality.this.animal.getNavigation().stop();
                AnimalPersonality.this.animal.personalityPose(AnimalPhase.FALL_ASLEEP, 300);
                AnimalPersonality.this.nextSocial = AnimalPersonality.this.animal.level().getGameTime() + 600L;
                this.ticks = 180;
            } else if (this.ticks % 20 == 0) {
                AnimalPersonality.this.animal.getNavigation().moveTo(this.destination.x, this.destination.y, this.destination.z, 0.75);
            }
        }

        @Override
        public void stop() {
            AnimalPersonality.this.animal.getNavigation().stop();
            this.companion = null;
            // Keeps the longer 600-tick deadline set when the seal settles; otherwise waits at
            // least 100 ticks.
            AnimalPersonality.this.nextSocial = Math.max(
                AnimalPersonality.this.nextSocial,
                AnimalPersonality.this.animal.level().getGameTime() + 100L
            );
        }
    }
}
