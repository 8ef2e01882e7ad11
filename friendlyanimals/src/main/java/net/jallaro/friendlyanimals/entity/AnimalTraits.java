/*
 * Reacts when a FriendlyAnimal is hurt, with one cooldown gating each reaction. A skunk hit by a
 * nearby attacker it can see gives that attacker 100 ticks of Weakness, marks it and shows sneeze
 * particles, then waits 600 ticks. A hurt deer waits 200 ticks and alerts up to 16 nearby deer,
 * storing the attacker's position and a deadline 100 ticks out in each one's traits. The goal
 * built by alarmGoal reads those two fields to path the alerted deer away from the stored
 * position, first along three headings and then to random land spots.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.Comparator;
import java.util.EnumSet;

import net.jallaro.friendlyanimals.effect.FriendlyAnimalEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class AnimalTraits {
    private final FriendlyAnimal animal;
    private final DefenseCooldown defense = new DefenseCooldown();
    /**
     * Attacker position copied when the alarm was raised; it is written by another deer's onHurt
     * and is not updated afterwards.
     */
    private Vec3 threat;
    /**
     * Game tick after which the alarm goal will not start or continue.
     */
    private long alarmUntil;

    AnimalTraits(final FriendlyAnimal animal) {
        this.animal = animal;
    }

    /**
     * Remaining cooldown in ticks, measured against current game time.
     */
    int remainingDefenseCooldown() {
        return this.defense.remaining(this.animal.level().getGameTime());
    }

    /**
     * Rebuilds the cooldown from a remaining tick count and drops any pending alarm, so no stale
     * threat survives.
     */
    void restoreDefenseCooldown(final int ticks) {
        this.defense.restore(this.animal.level().getGameTime(), ticks);
        this.threat = null;
        this.alarmUntil = 0L;
    }

    void onHurt(final LivingEntity source) {
        if (!(this.animal.level() instanceof ServerLevel)) {
            return;
        }
        final long tick = this.animal.level().getGameTime();
        // Bails out for a dead animal, a missing, self or dead source, a cooldown that is not
        // ready, no AI, or a disabled species.
        if (!this.animal.isAlive()
            || source == null
            || source == this.animal
            || !source.isAlive()
            || !this.defense.ready(tick)
            || this.animal.isNoAi()
            || !this.animal.getSpecies().config().isEnabled()) {
            return;
        }
        if (source instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        // A skunk reacts only to a visible source within 4 blocks (squared distance 16). A farther
        // skunk attacker matches neither branch, so nothing happens and no cooldown starts.
        if (this.animal.getSpecies() == AnimalSpecies.SKUNK
            && this.animal.distanceToSqr(source) <= 16.0
            && this.animal.hasLineOfSight(source)) {
            this.defense.start(tick, 600);
            source.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
            FriendlyAnimalEffects.mark(source);
            if (this.animal.level() instanceof ServerLevel level) {
                // Six sneeze particles, spread 0.3 horizontally and 0.2 vertically, from a point
                // 0.4 above the skunk's feet.
                level.sendParticles(
                    ParticleTypes.SNEEZE,
                    this.animal.getX(),
                    this.animal.getY() + 0.4,
                    this.animal.getZ(),
                    6,
                    0.3,
                    0.2,
                    0.3,
                    0.01
                );
            }
        } else if (this.animal.getSpecies() == AnimalSpecies.DEER) {
            // The 200-tick cooldown starts even when no other deer is found.
            this.defense.start(tick, 200);
            // Sorting by distance before the limit means only the nearest 16 matching deer in the
            // 8-block box are alerted. Each must have AI, be free of leash and riding, and see the
            // hurt deer, which is not itself among them.
            this.animal.level()
                .getEntitiesOfClass(
                    FriendlyAnimal.class,
                    this.animal.getBoundingBox().inflate(8.0),
                    other -> other != this.animal
                        && other.isAlive()
                        && other.getSpecies() == AnimalSpecies.DEER
                        && !other.isNoAi()
                        && !other.isLeashed()
                        && !other.isPassenger()
                        && other.hasLineOfSight(this.animal)
                )
                .stream()
                .sorted(Comparator.comparingDouble(this.animal::distanceToSqr))
                .limit(16)
                .forEach(other -> {
                    // Writes the other deer's traits directly, giving each one a 100-tick alarm
                    // window.
                    other.traits().threat = source.position();
                    other.traits().alarmUntil = tick + 100L;
                    other.personalityEscape();
                });
        }
    }

    /**
     * Anonymous MOVE goal. canUse both decides whether to flee and builds the path that start then
     * follows at speed 1.4.
     */
    Goal alarmGoal() {
        return new Goal() {
            private long nextAttempt;
            private Path path;

            {
                this.setFlags(EnumSet.of(Flag.MOVE));
            }

            @Override
            public boolean canUse() {
                if (AnimalTraits.this.threat == null
                    || AnimalTraits.this.animal.level().getGameTime() >= AnimalTraits.this.alarmUntil
                    || AnimalTraits.this.animal.isNoAi()
                    || AnimalTraits.this.animal.isLeashed()
                    || AnimalTraits.this.animal.isPassenger()) {
                    return false;
                }
                final long tick = AnimalTraits.this.animal.level().getGameTime();
                if (tick < this.nextAttempt) {
                    return false;
                }
                // Limits path searches to one every 10 ticks while an alarm is active.
                this.nextAttempt = tick + 10L;
                final Vec3 away = AnimalTraits.this.animal.position().subtract(AnimalTraits.this.threat).multiply(1.0, 0.0, 1.0).normalize();
                // Skips the fixed headings when normalize leaves a near-zero vector, as when the
                // threat is in the same column as the deer.
                if (away.lengthSqr() > 0.01) {
                    // Tries straight away from the threat, then 45 degrees to either side, each 6
                    // blocks out. With away = (1, 0, 0), the π/4 heading gives an offset of about
                    // (4.24, 4.24).
                    for (final double angle : new double[] {0.0, Math.PI / 4.0, -Math.PI / 4.0}) {
                        final double x = (away.x * Math.cos(angle) - away.z * Math.sin(angle)) * 6.0;
                        final double z = (away.x * Math.sin(angle) + away.z * Math.cos(angle)) * 6.0;
                        final BlockPos base = BlockPos.containing(
                            AnimalTraits.this.animal.getX() + x,
                            AnimalTraits.this.animal.getY(),
                            AnimalTraits.this.animal.getZ() + z
                        );
                        // Checks heights 0, -1, +1, -2 and +2 in the same column for a standable
                        // block: a sturdy top face below, no fluid, and no collision at feet or
                        // head height.
                        for (final int vertical : new int[] {0, -1, 1, -2, 2}) {
                            final BlockPos feet = base.offset(0, vertical, 0);
                            final BlockPos ground = feet.below();
                            final Level level = AnimalTraits.this.animal.level();
                            if (!level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                                || !level.getFluidState(feet).isEmpty()
                                || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                                || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
                                continue;
                            }
                            this.path = AnimalTraits.this.animal.getNavigation().createPath(feet, 0);
                            // Requiring more than one node rejects paths that would not move the
                            // deer.
                            if (this.path != null && this.path.canReach() && this.path.getNodeCount() > 1) {
                                return true;
                            }
                            // The first standable height decides the heading; if its path fails,
                            // the next heading is tried instead of the other heights.
                            break;
                        }
                    }
                }
                // Fallback: up to three random land positions away from the threat, with ranges 12
                // horizontal and 5 vertical.
                for (int attempt = 0; attempt < 3; ++attempt) {
                    final Vec3 random = LandRandomPos.getPosAway(AnimalTraits.this.animal, 12, 5, AnimalTraits.this.threat);
                    if (random == null) {
                        continue;
                    }
                    this.path = AnimalTraits.this.animal.getNavigation().createPath(random.x, random.y, random.z, 0);
                    if (this.path != null && this.path.canReach() && this.path.getNodeCount() > 1) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void start() {
                AnimalTraits.this.animal.personalityEscape();
                AnimalTraits.this.animal.getNavigation().moveTo(this.path, 1.4);
            }

            @Override
            public boolean canContinueToUse() {
                // Ends when the alarm expires or navigation finishes. stop clears the path so the
                // next canUse searches again.
                return AnimalTraits.this.animal.level().getGameTime() < AnimalTraits.this.alarmUntil
                    && !AnimalTraits.this.animal.getNavigation().isDone()
                    && !AnimalTraits.this.animal.isLeashed()
                    && !AnimalTraits.this.animal.isPassenger()
                    && !AnimalTraits.this.animal.isNoAi();
            }

            @Override
            public void stop() {
                AnimalTraits.this.animal.getNavigation().stop();
                this.path = null;
            }
        };
    }
}
