/*
 * Runs a short startle flight for one duck. tryStart checks cooldown, ground contact, motion and
 * the family coordinator, then takes a cleared corridor from DuckFlightPlan and binds it to an
 * owner and escape attempt. Each tick, beforeServerTick and applyBeforeTravel recheck the owner,
 * deadline and live clearance and write the velocity, and afterServerTick tracks height and ends
 * the flight on touchdown. A non-null plan is what marks a flight as active.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class DuckFlightController {
    enum Outcome { NONE, AIRBORNE, LANDED, ABORTED }
    record View(boolean active, boolean descending, int attempts, int launches, int poweredTicks,
                double maximumHeight, String reason, int candidates, int samples, int cells,
                int chunks, int livingVisits, int maxLiveCells, int maxLiveChunks,
                int maxLiveLivingVisits) {}

    private final FriendlyAnimal duck;
    private Object owner; private DuckFamilyCoordinator.DangerEvent event; private DuckFamilyPathing.EscapeAttempt attempt;
    /**
     * proof holds the most recent search result, with or without a plan, so view can report its
     * counts.
     */
    private DuckFlightPlan plan; private DuckFlightPlan.Result proof; private long started; private long lastAttempt=Long.MIN_VALUE;
    private long lastCommandTick=Long.MIN_VALUE;
    private UUID lastEvent; private boolean descending; private boolean aborted; private boolean wasAirborne;
    private int attempts; private int launches; private int poweredTicks; private int maxLiveCells; private int maxLiveChunks;
    private int maxLiveLivingVisits;
    private double maximumHeight; private String reason="none"; private Outcome outcome=Outcome.NONE;
    DuckFlightController(FriendlyAnimal duck){this.duck=duck;}

    boolean tryStart(Object owner, DuckFamilyCoordinator.DangerEvent event, DuckFamilyPathing.EscapeAttempt attempt){
        long now=duck.duckFamily().activeTicks();
        if(plan!=null||event==null||event.id().equals(lastEvent)||!DuckFlightPolicy.cooldownReady(now,lastAttempt)) return false;
        // lastEvent is recorded before the ground, motion and family checks, so an event rejected
        // here is never evaluated again, even once the duck settles.
        lastEvent=event.id(); if(!duck.onGround()||duck.fallDistance>0||!motionAcceptable()||!duck.duckFamily().canStartleFlight(event)) return false;
        // The cooldown starts and attempts rises before the search, so a failed search still
        // blocks new tries for COOLDOWN ticks.
        lastAttempt=now; attempts++; proof=DuckFlightPlan.find(duck,event.threat()); if(proof.plan()==null){reason="preflight";return false;}
        if(!((DuckSurfaceNavigation)duck.getNavigation()).escapeAttemptActive(owner,attempt)) return false;
        this.owner=owner; this.event=event; this.attempt=attempt; plan=proof.plan(); started=now; lastCommandTick=Long.MIN_VALUE; wasAirborne=false; aborted=false; descending=false;
        poweredTicks=0; maximumHeight=0; maxLiveLivingVisits=0; maxLiveChunks=0; maxLiveCells=0; reason="flying"; outcome=Outcome.AIRBORNE; launches++; phase(DuckFlightPhase.TAKEOFF);
        return true;
    }

    boolean active(Object owner){return this.owner==owner&&plan!=null;} Outcome outcome(Object owner){return this.owner==owner?outcome:Outcome.NONE;}
    private boolean stillOwned(){return owner!=null&&((DuckSurfaceNavigation)duck.getNavigation()).escapeAttemptActive(owner,attempt);}
    private boolean lifeAvailable(){return duck.isAlive()&&!duck.isRemoved()&&!duck.isNoAi()&&!duck.isNoGravity()&&!duck.isBaby()&&!duck.isPassenger()&&!duck.isVehicle()&&!duck.isLeashed();}
    private boolean motionAcceptable(){Vec3 v=duck.getDeltaMovement();return DuckFlightPolicy.acceptableMotion(v.x,v.y,v.z);}
    /**
     * This is looser than the takeoff check: once airborne the duck may fall at up to 0.30 per
     * tick, against 0.16 at start.
     */
    private boolean inFlightMotionAcceptable(){Vec3 v=duck.getDeltaMovement(); return Double.isFinite(v.x)&&Double.isFinite(v.y)&&Double.isFinite(v.z)&&v.horizontalDistanceSqr()<=0.07840000000000001&&v.y>=-.30&&v.y<=DuckFlightPolicy.MAX_UP;}

    void beforeServerTick(){if(plan==null)return; if(!lifeAvailable()||!stillOwned()||!duck.duckFamily().panicEventStillCurrent(event)) clear("lifecycle_or_owner");}

    boolean applyBeforeTravel(){
        if(plan==null) return false; beforeServerTick(); if(plan==null) return false;
        long now=duck.duckFamily().activeTicks(); long elapsed=now-started;
        if(elapsed<0||elapsed>=DuckFlightPolicy.MAX_TICKS){clear("deadline");return false;}
        // A second call in the same tick reports control without issuing a new command or counting
        // another powered tick.
        if(lastCommandTick==now) return true; lastCommandTick=now;
        // Ground contact ends the flight only after the duck has been off the ground, so the
        // grounded takeoff tick does not count as a landing.
        if(duck.onGround()&&wasAirborne){finish();return false;}
        if(!aborted&&(!duck.duckFamily().startleFlightStillSafe(event)||!inFlightMotionAcceptable()||!plan.contains(duck.position()))) abort("live_family_or_motion");
        // An aborted flight gets no more power: horizontal speed drops to 35% each tick, and
        // vertical motion is left unchanged until touchdown or the deadline.
        if(aborted){Vec3 v=duck.getDeltaMovement();duck.setDeltaMovement(v.x*.35,v.y,v.z*.35);return true;}
        double height=duck.getY()-plan.start().y; Vec3 remaining=plan.end().subtract(duck.position());
        double along=remaining.x*plan.direction().x+remaining.z*plan.direction().z;
        // along is the remaining distance to end along the flight direction. Descent starts 1.6
        // blocks short of end or at tick 32, which leaves 8 of the 40 ticks to come down.
        if(along<=1.6||elapsed>=32) descending=true;
        double vertical;
        // Ascent tapers from 0.18 at tick 0 to 0.04 at tick 7. After that, flapping steers toward
        // PEAK: at height 0.5 the raw (0.88-0.5)*0.40=0.152 is capped to 0.06.
        if(descending){phase(DuckFlightPhase.LAND);vertical=DuckFlightPolicy.MAX_DOWN;}
        else if(elapsed<8) vertical=DuckFlightPolicy.ascent((int)elapsed);
        else {phase(DuckFlightPhase.FLAP);vertical=Math.clamp((DuckFlightPolicy.PEAK-height)*.40,-.06,.06);}
        // Upward speed never exceeds the room left below CEILING: at height 1.2 it is at most
        // 0.05.
        vertical=Math.clamp(Math.min(vertical,DuckFlightPolicy.CEILING-height),DuckFlightPolicy.MAX_DOWN,DuckFlightPolicy.MAX_UP);
        // A negative along (overshoot) gives no horizontal push, and within the last 0.2 blocks
        // the step shrinks so the duck stops on end.
        double horizontal=Math.clamp(along,0,DuckFlightPolicy.SPEED);
        Vec3 command=new Vec3(plan.direction().x*horizontal,vertical,plan.direction().z*horizontal); var safety=new DuckFlightSafety(duck,plan.readOrigin());
        boolean clear=safety.available()&&plan.liveStep(duck,command,safety); maxLiveCells=Math.max(maxLiveCells,safety.cellsRead()); maxLiveChunks=Math.max(maxLiveChunks,safety.chunksChecked()); maxLiveLivingVisits=Math.max(maxLiveLivingVisits,safety.livingVisits());
        if(!clear){abort("live_clearance");Vec3 v=duck.getDeltaMovement();duck.setDeltaMovement(v.x*.35,v.y,v.z*.35);return true;}
        duck.setDeltaMovement(command);
        // Yaw follows the flight direction: (0,0,1) gives 0 degrees and (1,0,0) gives -90.
        duck.setYRot((float)(Math.atan2(-plan.direction().x,plan.direction().z)*180.0/Math.PI));duck.yBodyRot=duck.getYRot();poweredTicks++;
        return true;
    }

    /**
     * This also ends the flight on touchdown when applyBeforeTravel did not run that tick.
     */
    void afterServerTick(){if(plan==null)return;maximumHeight=Math.max(maximumHeight,duck.getY()-plan.start().y); if(!duck.onGround()) wasAirborne=true; else if(wasAirborne) finish();}
    private void abort(String reason){if(aborted)return;this.reason=reason;descending=true;aborted=true;phase(DuckFlightPhase.LAND);}
    private void finish(){outcome=aborted?Outcome.ABORTED:Outcome.LANDED;reason=aborted?reason:"landed";plan=null;duck.setDuckFlightState(DuckFlightState.NONE);}
    private void phase(DuckFlightPhase phase){if(duck.getDuckFlightState().phase()!=phase) duck.setDuckFlightState(new DuckFlightState(phase,Math.max(0,duck.level().getGameTime())));}
    private void clear(String reason){plan=null;outcome=Outcome.ABORTED;this.reason=reason;duck.setDuckFlightState(DuckFlightState.NONE);}
    void stop(Object owner){if(this.owner!=owner)return; if(plan!=null)clear("owner_stopped");this.owner=null;event=null;attempt=null;}
    void onAcceptedDamage(){if(plan!=null)clear("new_damage");}
    /**
     * After loading, the cooldown restarts from the current tick and any event may be evaluated
     * again.
     */
    void resetAfterLoad(){clear("restore");owner=null;event=null;attempt=null;lastEvent=null;lastAttempt=duck.duckFamily().activeTicks();lastCommandTick=Long.MIN_VALUE;}
    View view(){return new View(plan!=null,descending,attempts,launches,poweredTicks,maximumHeight,reason,proof==null?0:proof.candidates(),proof==null?0:proof.samples(),proof==null?0:proof.cells(),proof==null?0:proof.chunks(),proof==null?0:proof.livingVisits(),maxLiveCells,maxLiveChunks,maxLiveLivingVisits);}
}
