/*
 * Sends a mob to a habitat spot chosen by Kind: under cover by day for SHADE, a bank near a
 * visible salmon or cod for FISH_WATCH, beside a nearby adult penguin in a cold biome for HUDDLE,
 * any bank for WATERSIDE. canUse searches at most once per 100 ticks while ready allows, and
 * reachable stores the destination and full path that start follows. tick re-paths every 20 ticks
 * until within 0.8 blocks, then rechecks the spot and runs rest, or for fish watching looks at the
 * fish for 80 ticks. Clearing active ends the goal, and stop imposes 900 ticks before the next
 * search.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class HabitatInterestGoal extends Goal {
  public enum Kind {
    SHADE,
    FISH_WATCH,
    HUDDLE,
    WATERSIDE
  }

  private final PathfinderMob animal;
  private final Kind kind;
  /**
   * Checked before each search and on every continue check; false stops the goal.
   */
  private final BooleanSupplier ready;
  /**
   * Run once on arrival for each kind except FISH_WATCH.
   */
  private final Runnable rest;
  private Vec3 destination;
  private Path route;
  /**
   * The penguin or fish the goal centres on; null for SHADE and WATERSIDE.
   */
  private Entity focus;
  /**
   * Game time before which canUse returns false without searching.
   */
  private long nextSearch;
  private long deadline;
  /**
   * Ticks spent at the destination while fish watching; reset in start.
   */
  private int watching;
  /**
   * Cleared by tick on arrival or on a failed recheck, which makes canContinueToUse false so stop
   * runs.
   */
  private boolean active;

  public HabitatInterestGoal(
      PathfinderMob animal, Kind kind, BooleanSupplier ready, Runnable rest) {
    this.animal = animal;
    this.kind = kind;
    this.ready = ready;
    this.rest = rest;
    // MOVE and LOOK keep other goals holding those flags from steering or turning the mob while
    // this one runs.
    setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
  }

  public boolean active() {
    return active;
  }

  /**
   * A biome base temperature under 0.2 at the mob's current block counts as cold.
   */
  private boolean cold() {
    return animal
            .level()
            .getBiome(animal.blockPosition())
            .value()
            .getBaseTemperature()
        < 0.2f;
  }

  private boolean daytime() {
    return animal.level().isBrightOutside();
  }

  /**
   * A spot is usable when it and the block below are loaded, it holds no fluid, the block below
   * has a sturdy top face, and the mob's box moved to the spot's bottom centre hits nothing.
   */
  private boolean dryGround(BlockPos p) {
    return animal.level().hasChunkAt(p)
        && animal.level().hasChunkAt(p.below())
        && animal.level().getFluidState(p).isEmpty()
        && animal
            .level()
            .getBlockState(p.below())
            .isFaceSturdy(animal.level(), p.below(), Direction.UP)
        && animal
            .level()
            .noCollision(
                animal,
                animal.getBoundingBox().move(Vec3.atBottomCenterOf(p).subtract(animal.position())));
  }

  /**
   * True when any of the four horizontal neighbours, or the block under that neighbour, holds
   * water; unloaded neighbours are skipped.
   */
  private boolean bank(BlockPos p) {
    for (Direction d : Direction.Plane.HORIZONTAL) {
      BlockPos q = p.relative(d);
      if (animal.level().hasChunkAt(q)
          && (animal.level().getFluidState(q).is(FluidTags.WATER)
              || animal.level().getFluidState(q.below()).is(FluidTags.WATER))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets destination and route only on success. Accuracy 0 plus canReach rejects partial paths that
   * stop short.
   */
  private boolean reachable(BlockPos p) {
    if (!dryGround(p)) return false;
    Path path = animal.getNavigation().createPath(p, 0);
    if (path == null || !path.canReach()) return false;
    destination = Vec3.atBottomCenterOf(p);
    route = path;
    return true;
  }

  @Override
  public boolean canUse() {
    long now = animal.level().getGameTime();
    if (now < nextSearch || !ready.getAsBoolean()) return false;
    // The next search time is set before any check, so a failed search also waits 100 ticks; focus
    // and destination are cleared so nothing from an earlier run is kept.
    nextSearch = now + 100L;
    focus = null;
    destination = null;
    // Shade is sought only by day and only while the mob stands under open sky.
    if (kind == Kind.SHADE && (!daytime() || !animal.level().canSeeSky(animal.blockPosition()))) {
      return false;
    }
    if (kind == Kind.HUDDLE) {
      if (!cold()) {
        return false;
      }
      // Only adult penguins with a lower entity id count, so of two penguins both running this
      // goal only the higher-id one walks to the other; the nearest is chosen.
      focus =
          animal
              .level()
              .getEntitiesOfClass(
                  FriendlyAnimal.class,
                  animal.getBoundingBox().inflate(8.0),
                  a ->
                      a.getId() < animal.getId()
                          && a.isAlive()
                          && !a.isBaby()
                          && a.getSpecies() == AnimalSpecies.PENGUIN
                          && a.onGround()
                          && !a.isInWater()
                          && !a.isLeashed()
                          && !a.isInLove()
                          && animal.hasLineOfSight(a))
              .stream()
              .min(Comparator.comparingDouble(animal::distanceToSqr))
              .orElse(null);
      if (focus == null) return false;
      // Horizontal direction from the penguin to this mob; near zero means they overlap and no
      // side can be chosen.
      Vec3 away = animal.position().subtract(focus.position()).multiply(1, 0, 1);
      if (away.lengthSqr() < 0.01) return false;
      // The site is on this mob's side of the penguin, at max(1.2, half the two widths plus 0.3);
      // two 0.6-wide mobs give 0.9, so 1.2 is used.
      Vec3 site =
          focus.position()
              .add(
                  away.normalize()
                      .scale(
                          Math.max(
                              1.2,
                              (animal.getBbWidth() + focus.getBbWidth()) * 0.5 + 0.3)));
      return reachable(BlockPos.containing(site));
    }
    if (kind == Kind.FISH_WATCH) {
      focus = animal
          .level()
          .getEntitiesOfClass(
              LivingEntity.class,
              animal.getBoundingBox().inflate(8.0),
              a ->
                  a.isAlive()
                      && a.isInWater()
                      && (a.getType() == EntityTypes.SALMON || a.getType() == EntityTypes.COD)
                      && animal.hasLineOfSight(a))
          .stream()
          .min(Comparator.comparingDouble(animal::distanceToSqr))
          .orElse(null);
      if (focus == null) return false;
    }
    // Up to 48 random tries within 8 blocks horizontally and 2 vertically. SHADE needs a spot
    // without sky and the other kinds need a bank. With a fish in focus, the spot must also be
    // within 5 blocks of it.
    for (int i = 0; i < 48; i++) {
      BlockPos p =
          animal.blockPosition()
              .offset(
                  animal.getRandom().nextInt(17) - 8,
                  animal.getRandom().nextInt(5) - 2,
                  animal.getRandom().nextInt(17) - 8);
      if (animal.level().hasChunkAt(p)
          && (kind == Kind.SHADE ? !animal.level().canSeeSky(p) : bank(p))
          && !(focus != null && focus.distanceToSqr(Vec3.atBottomCenterOf(p)) > 25)
          && reachable(p)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void start() {
    active = true;
    watching = 0;
    // The goal ends 200 ticks after starting whether or not the mob arrived.
    deadline = animal.level().getGameTime() + 200L;
    // Follows the accuracy-0 route found above; a plain moveTo paths with accuracy 1 and stops a
    // block short, outside the 0.8 arrival distance.
    animal.getNavigation().moveTo(route, 0.75);
  }

  @Override
  public boolean canContinueToUse() {
    // focus is dereferenced only for FISH_WATCH and HUDDLE, which canUse only accepts after
    // setting it; any focus must stay alive and within 6 blocks of the destination.
    return active
        && animal.level().getGameTime() < deadline
        && ready.getAsBoolean()
        && (kind != Kind.SHADE || daytime())
        && (kind != Kind.HUDDLE || cold())
        && (focus == null
            || (focus.isAlive() && focus.distanceToSqr(destination) < 36))
        && (kind != Kind.FISH_WATCH || focus.isInWater())
        && (kind != Kind.HUDDLE || (focus.onGround() && !focus.isInWater()));
  }

  @Override
  public boolean requiresUpdateEveryTick() {
    // Ticks on every game tick, so the arrival check and the 80-tick watch count real ticks.
    return true;
  }

  @Override
  public void tick() {
    if (focus != null) {
      animal.getLookControl().setLookAt(focus, 20, 20);
    }
    // Within 0.8 blocks counts as arrived; the spot is checked again because blocks, water or the
    // penguin can change on the way.
    if (animal.position().distanceToSqr(destination) < 0.8 * 0.8) {
      animal.getNavigation().stop();
      if (!dryGround(BlockPos.containing(destination))) {
        active = false;
        return;
      }
      if ((kind == Kind.FISH_WATCH || kind == Kind.WATERSIDE)
          && !bank(BlockPos.containing(destination))) {
        active = false;
        return;
      }
      if (kind == Kind.SHADE && animal.level().canSeeSky(animal.blockPosition())) {
        active = false;
        return;
      }
      // The huddle has to end between 1 and 3 blocks from the penguin.
      if (kind == Kind.HUDDLE
          && (animal.distanceToSqr(focus) < 1 || animal.distanceToSqr(focus) > 9)) {
        active = false;
        return;
      }
      if (kind == Kind.FISH_WATCH) {
        // Fish watching holds the spot for 80 ticks of looking, then ends without calling rest.
        if (++watching >= 80) active = false;
      } else {
        rest.run();
        active = false;
      }
    } else if (animal.tickCount % 20 == 0) {
      // Not there yet: every 20 ticks a fresh accuracy-0 path to the same destination is
      // requested.
      animal
          .getNavigation()
          .moveTo(animal.getNavigation().createPath(BlockPos.containing(destination), 0), 0.75);
    }
  }

  @Override
  public void stop() {
    active = false;
    animal.getNavigation().stop();
    focus = null;
    destination = null;
    route = null;
    // Every run, finished or abandoned, is followed by 900 ticks without searching.
    nextSearch = animal.level().getGameTime() + 900L;
  }
}
