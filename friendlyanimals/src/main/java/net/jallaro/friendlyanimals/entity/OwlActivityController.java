/*
 * Runs an owl's perch-flying and resting behaviour as a small state machine that is driven from
 * outside each tick. beforeTick reads the world and decides whether the owl is flying a planned
 * route, landing, settling, sleeping, perched or idle, and sets its pose. travel then moves the
 * owl one step along the route, and afterTick drops the activity if movement was taken over. The
 * Goal from goal() claims movement, look and jump while controls() is true, and its goalActive
 * flag gates navigation stops, travel, the settle-to-sleep step and holdsGround. Leaving an
 * activity usually goes through interrupt, which clears all activity state and pushes the next
 * attempt back.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class OwlActivityController {
    private final FriendlyAnimal owl;
    /**
     * Holds three waypoints once planned: above the start, above the perch, then the perch itself;
     * it is empty when the owl is not flying, and waypoint indexes the point being approached.
     */
    private final List<Vec3> route = new ArrayList<>(3);

    /**
     * Safety checks during a flight are built around this planning block, not around the owl's
     * current position.
     */
    private BlockPos routeOrigin;
    private int waypoint;
    private int flightTicks;
    private int stalledTicks;
    /**
     * Starts at MAX_VALUE so the first step toward a new waypoint is never counted as stalled.
     */
    private double previousDistance = Double.MAX_VALUE;
    /**
     * These are game-time ticks: nextAttempt gates planning, awakeUntil blocks resting, and
     * landingUntil holds the landing state after arrival.
     */
    private long nextAttempt;
    private long awakeUntil;
    private long landingUntil;
    private boolean sleeping;
    private boolean settling;
    private boolean perched;
    private boolean goalActive;

    OwlActivityController(FriendlyAnimal owl) { this.owl = owl; }

    /**
     * Its stop() calls interrupt, so losing the goal mid-activity resets everything.
     */
    Goal goal() {
        return new Goal() {
            { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)); }
            @Override public boolean canUse() { return controls(); }
            @Override public boolean canContinueToUse() { return controls(); }
            @Override public void start() { goalActive = true; if (goalActive) owl.getNavigation().stop(); }
            @Override public void tick() { if (goalActive) owl.getNavigation().stop(); }
            @Override public void stop() { goalActive = false; interrupt(); }
        };
    }

    private long now() { return owl.level().getGameTime(); }
    private boolean enabled() { return owl.isAlive() && !owl.isNoAi() && !owl.owlPanicking() && !owl.isPassenger() && !owl.isLeashed() && !owl.isNoGravity() && !owl.isInWater() && !owl.isInLava() && !owl.isOnFire() && owl.hurtTime == 0; }
    /**
     * Only a player within 3 blocks who is neither a spectator nor sneaking counts as a
     * disturbance.
     */
    private boolean nearbyDisturbance() { Player player = owl.level().getNearestPlayer(owl, 3.0D); return player != null && !player.isSpectator() && !player.isShiftKeyDown(); }
    private boolean day() { return owl.level().isBrightOutside(); }

    /**
     * Includes the landing window, so the goal keeps running from takeoff until shortly after
     * touchdown.
     */
    boolean controls() { return enabled() && (!route.isEmpty() || sleeping || settling || perched || now() < landingUntil); }

    /**
     * Waits 40 ticks before planning, where interrupt waits 100, and leaves the pose alone.
     */
    void resetAfterLoad() { route.clear(); perched = false; settling = false; sleeping = false; landingUntil = 0L; awakeUntil = now() + 20L; nextAttempt = now() + 40L; }

    void interrupt() {
        route.clear(); perched = false; settling = false; sleeping = false; landingUntil = 0L;
        // Taking the later time means an interrupt can delay the next flight but never bring it
        // forward.
        awakeUntil = now() + 100L; nextAttempt = Math.max(nextAttempt, now() + 100L); owl.setOwlPose("wake");
    }

    void beforeTick() {
        if (!enabled()) { if (!route.isEmpty() || sleeping || settling || perched) interrupt(); owl.setOwlPose("idle"); return; }
        boolean disturbed = nearbyDisturbance() || owl.isInLove() || owl.owlTempted();
        // A disturbance delays planning only while grounded; a flight already under way carries
        // on.
        if (disturbed) { awakeUntil = now() + 100L; if (sleeping || settling) interrupt(); if (route.isEmpty()) nextAttempt = Math.max(nextAttempt, now() + 40L); }
        if (!route.isEmpty()) {
            // The flight timer is counted here, not in travel: 140 ticks for a baby, 220 for an
            // adult.
            if (++flightTicks > (owl.isBaby() ? 140 : 220)) { interrupt(); return; }
            OwlFlightSafety safety = new OwlFlightSafety(owl, routeOrigin);
            Vec3 destination = route.get(route.size() - 1);
            // Each tick re-checks that the destination is still a perch under the looser, non-tree
            // test.
            if (!safety.available() || !safety.perch(destination, false)) { interrupt(); return; }
            if (goalActive) owl.getNavigation().stop();
            return;
        }
        if (!owl.onGround()) { perched = false; settling = false; sleeping = false; owl.setOwlPose("flight"); return; }
        OwlFlightSafety safety = new OwlFlightSafety(owl, owl.blockPosition());
        boolean supported = safety.available() && safety.perch(owl.position(), false);
        // supported uses the looser perch test, while perched also needs the tree test and no
        // disturbance, so the perch pose appears only on trees.
        perched = supported && safety.perch(owl.position(), true) && !disturbed;
        if (!supported) { if (sleeping || settling) interrupt(); idlePose(); return; }
        if (now() < landingUntil) { owl.setOwlPose("landing"); return; }
        // Owls are active at night and rest on trees during undisturbed daytime.
        if (!day() || now() < awakeUntil || disturbed) {
            if (sleeping || settling) { interrupt(); return; }
            // Lets the wake pose play for at least 20 ticks before any planning.
            if (now() < awakeUntil && owl.owlPose().equals("wake") && now() - owl.owlPoseStartedAt() < 20L) return;
            if (!disturbed && now() >= nextAttempt) {
                // An adult reschedules 100 to 279 ticks ahead and a baby 160 to 339; three times
                // in four, the flight targets tree perches only.
                nextAttempt = now() + (owl.isBaby() ? 160L : 100L) + owl.getRandom().nextInt(180);
                if (plan(owl.getRandom().nextInt(4) != 0)) return;
            }
        } else {
            boolean onTree = safety.perch(owl.position(), true);
            if (onTree || sleeping || settling) { rest(); return; }
            // Off a tree in daytime, a tree flight is tried every 400 to 799 ticks, and the owl
            // rests where it stands if none is found.
            if (now() >= nextAttempt) {
                nextAttempt = now() + 400L + owl.getRandom().nextInt(400);
                if (plan(true)) return;
                rest();
                return;
            }
        }
        idlePose();
    }

    // Drops the activity if something else took over movement while the goal was not running.
    void afterTick() {
        if (goalActive || (route.isEmpty() && !sleeping && !settling && !perched)) return;
        // If navigation is idle and the pose changed no more than 4 ticks ago, the activity is
        // kept for now.
        if (owl.getNavigation().isDone() && now() - owl.owlPoseStartedAt() <= 4L) return;
        interrupt();
    }

    private void rest() {
        if (goalActive) owl.getNavigation().stop();
        if (!settling && !sleeping) { settling = true; owl.setOwlPose("rest"); }
        else if (settling && goalActive && now() - owl.owlPoseStartedAt() >= 20L) { settling = false; sleeping = true; owl.setOwlPose("sleep"); }
    }

    private void idlePose() {
        // The squared threshold 0.0004 means walking is shown above 0.02 blocks per tick of
        // horizontal motion.
        owl.setOwlPose(perched ? "perch" : owl.getDeltaMovement().horizontalDistanceSqr() > 0.0004D ? "walk" : "idle");
    }

    private boolean plan(boolean treesOnly) {
        if (owl.isInLove() || owl.owlTempted() || !owl.getNavigation().isDone()) return false;
        int radius = owl.isBaby() ? 6 : 12;
        int rise = owl.isBaby() ? 4 : 14;
        BlockPos origin = owl.blockPosition();
        OwlFlightSafety safety = new OwlFlightSafety(owl, origin);
        if (!safety.available()) return false;
        Vec3 start = owl.position();
        // Each of up to 24 random columns is scanned from the top down, so the highest valid perch
        // wins; an adult samples a 25x25 square, skips columns more than 12 blocks away, and scans
        // from 14 above to 3 below.
        for (int sample = 0; sample < 24 && safety.available(); ++sample) {
            int x = origin.getX() + owl.getRandom().nextInt(radius * 2 + 1) - radius;
            int z = origin.getZ() + owl.getRandom().nextInt(radius * 2 + 1) - radius;
            if (Math.hypot(x + 0.5D - start.x, z + 0.5D - start.z) > radius) continue;
            for (int y = origin.getY() + rise; y >= origin.getY() - 3; --y) {
                Vec3 end = new Vec3(x + 0.5D, y, z + 0.5D);
                // Perches within 2 blocks (a squared distance of 4) are skipped.
                if (end.distanceToSqr(start) < 4.0D || !safety.perch(end, treesOnly)) continue;
                // Route: climb straight up, cross at a common height, then descend onto the perch.
                double ceiling = Math.max(start.y, end.y) + 0.8D;
                Vec3 aboveStart = new Vec3(start.x, ceiling, start.z);
                Vec3 aboveEnd = new Vec3(end.x, ceiling, end.z);
                if (!safety.segment(start, aboveStart) || !safety.segment(aboveStart, aboveEnd) || !safety.segment(aboveEnd, end)) continue;
                route.clear(); route.add(aboveStart); route.add(aboveEnd); route.add(end);
                routeOrigin = origin.immutable(); stalledTicks = 0; flightTicks = 0; waypoint = 0; previousDistance = Double.MAX_VALUE;
                perched = false; settling = false; sleeping = false; if (goalActive) owl.getNavigation().stop(); owl.setOwlPose("takeoff");
                return true;
            }
        }
        return false;
    }

    boolean travel() {
        if (!goalActive || !enabled() || route.isEmpty()) return false;
        Vec3 target = route.get(waypoint);
        Vec3 delta = target.subtract(owl.position());
        double distance = delta.length();
        if (distance < 0.025D) {
            if (++waypoint == route.size()) {
                route.clear(); landingUntil = now() + 24L;
                nextAttempt = now() + (owl.isBaby() ? 180L : 100L) + owl.getRandom().nextInt(180);
                owl.setOwlPose("landing"); return false;
            }
            // On reaching an intermediate waypoint, the step is recomputed toward the next one in
            // the same tick.
            previousDistance = Double.MAX_VALUE; stalledTicks = 0; target = route.get(waypoint); delta = target.subtract(owl.position()); distance = delta.length();
        }
        // A step that shortens the distance by less than 0.003 counts as stalled, and 13 stalled
        // steps in a row interrupt.
        if (distance >= previousDistance - 0.003D) stalledTicks++; else stalledTicks = 0;
        previousDistance = distance;
        if (stalledTicks > 12) { interrupt(); return false; }
        double speed = owl.isBaby() ? 0.16D : 0.23D;
        if (waypoint == route.size() - 1) speed = Math.min(speed, 0.10D);
        // With distance 2 and speed 0.23 the step is 0.23 long; with distance 0.05 it lands
        // exactly on the target, and the max guards against dividing by zero.
        Vec3 step = delta.scale(Math.min(speed, distance) / Math.max(distance, 1.0E-6D));
        OwlFlightSafety safety = new OwlFlightSafety(owl, routeOrigin);
        if (!safety.available() || !safety.segment(owl.position(), owl.position().add(step))) { interrupt(); return false; }
        if (waypoint == route.size() - 1 && distance < 1.0D) owl.setOwlPose("landing");
        else if (flightTicks >= 16) owl.setOwlPose("flight");
        if (step.horizontalDistanceSqr() > 1.0E-6D) {
            // Converts the step direction to Minecraft yaw in degrees; rotLerp at 0.25 turns a
            // quarter of the remaining angle each tick.
            float targetYaw = (float) (Math.atan2(-step.x, step.z) * 180.0D / Math.PI);
            owl.setYRot(Mth.rotLerp(0.25F, owl.getYRot(), targetYaw));
            owl.yBodyRot = owl.getYRot();
        }
        // Clearing fallDistance keeps the controlled descent from counting as a fall.
        owl.setDeltaMovement(step); owl.move(MoverType.SELF, step); owl.fallDistance = 0.0D;
        return true;
    }

    /**
     * True when the owl is grounded in one of the stationary activities and the goal owns
     * movement.
     */
    boolean holdsGround() { return goalActive && enabled() && route.isEmpty() && (sleeping || settling || perched || now() < landingUntil); }
}
