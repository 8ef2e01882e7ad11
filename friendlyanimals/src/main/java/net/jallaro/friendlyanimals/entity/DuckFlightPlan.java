/*
 * Finds and rechecks a short, straight flight corridor leading away from a threat. find tries up
 * to six headings and keeps the first whose ground columns, swept path and landing pass
 * DuckFlightSafety. The plan stores start, end, unit direction and the block that safety reads are
 * anchored to. During flight, contains and liveStep check each commanded step against that
 * corridor.
 */
package net.jallaro.friendlyanimals.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

record DuckFlightPlan(Vec3 start, Vec3 end, Vec3 direction, BlockPos readOrigin) {
    record Result(DuckFlightPlan plan,int candidates,int samples,int cells,int chunks,int livingVisits){}

    /**
     * The duck must stand on a block surface, with y within 0.0001 of an integer. Candidates are
     * tried at 4 blocks (0, +30 and -30 degrees) and then at 6 blocks. Each path is sampled in
     * distance*4 segments, which gives 17 points for 4 blocks. The first candidate with a clear
     * path and landing ends the search, and if its crowd check fails no plan is returned.
     */
    static Result find(FriendlyAnimal duck, Vec3 threat){Vec3 start=duck.position();var safety=new DuckFlightSafety(duck,duck.blockPosition());if(!safety.available()||!duck.onGround()||Math.abs(start.y-Math.rint(start.y))>.0001)return result(null,0,0,safety);Vec3 away=threat==null?duck.getLookAngle():start.subtract(threat);if(away.horizontalDistanceSqr()<.001)away=duck.getLookAngle();if(!Double.isFinite(away.x)||!Double.isFinite(away.z)||away.horizontalDistanceSqr()<.001)away=new Vec3(0,0,1);double base=Math.atan2(away.z,away.x);int candidateCount=0,sampleCount=0;int[] distances={4,6};double[] turns={0,Math.PI/6,-Math.PI/6};for(int distance:distances)for(double turn:turns){candidateCount++;Vec3 direction=new Vec3(Math.cos(base+turn),0,Math.sin(base+turn));Vec3 end=start.add(direction.scale(distance));var plan=new DuckFlightPlan(start,end,direction,duck.blockPosition().immutable());if(!plan.ribbon(safety))continue;boolean clear=true;int steps=distance*4;Vec3 previous=start;for(int i=0;i<=steps;i++){sampleCount++;Vec3 point=start.add(direction.scale(distance*(double)i/steps));AABB sweep=safety.envelope(previous,start.y).minmax(safety.envelope(point,start.y)).expandTowards(0,DuckFlightPolicy.CEILING,0);if(!safety.clear(sweep)){clear=false;break;}previous=point;}AABB whole=safety.envelope(start,start.y).minmax(safety.envelope(end,start.y)).expandTowards(0,DuckFlightPolicy.CEILING,0);if(clear&&safety.landing(end))return result(safety.crowdClear(whole)?plan:null,candidateCount,sampleCount,safety);}
    return result(null,candidateCount,sampleCount,safety);}

    private static Result result(DuckFlightPlan plan,int candidates,int samples,DuckFlightSafety safety){return new Result(plan,candidates,samples,safety.cellsRead(),safety.chunksChecked(),safety.livingVisits());}
    /**
     * Every column whose centre lies within 1.85+0.71 blocks to either side of the path, with the
     * path extended 2 blocks past each end, must be flat from start.y up to CEILING+ENVELOPE_TOP
     * above it.
     */
    private boolean ribbon(DuckFlightSafety safety){double length=end.subtract(start).horizontalDistance();double half=1.85;Vec3 startExtension=start.add(direction.scale(-2.0));Vec3 endExtension=end.add(direction.scale(2.0));int minX=(int)Math.floor(Math.min(startExtension.x,endExtension.x)-half),maxX=(int)Math.floor(Math.max(startExtension.x,endExtension.x)+half),minZ=(int)Math.floor(Math.min(startExtension.z,endExtension.z)-half),maxZ=(int)Math.floor(Math.max(startExtension.z,endExtension.z)+half);for(int x=minX;x<=maxX;x++)for(int z=minZ;z<=maxZ;z++){double dx=x+.5-start.x,dz=z+.5-start.z,along=dx*direction.x+dz*direction.z,lateral=dx*-direction.z+dz*direction.x;if(along<-2.71||along>length+2.0+.71||Math.abs(lateral)>half+.71)continue;AABB column=new AABB(x,start.y,z,x+1,start.y+1,z+1);if(!safety.flatColumn(column,start.y,start.y+DuckFlightPolicy.CEILING+DuckFlightPolicy.ENVELOPE_TOP))return false;}return safety.available();}

    /**
     * The corridor reaches 1.5 blocks past each end and 0.80 to either side, and covers heights
     * from 0.05 below start to CEILING above it.
     */
    boolean contains(Vec3 position){Vec3 delta=position.subtract(start);double along=delta.x*direction.x+delta.z*direction.z,lateral=delta.x*-direction.z+delta.z*direction.x,length=end.subtract(start).horizontalDistance();return Double.isFinite(along)&&Double.isFinite(lateral)&&along>=-1.5&&along<=length+1.5&&Math.abs(lateral)<=.80&&position.y>=start.y-.05&&position.y<=start.y+DuckFlightPolicy.CEILING;}
    /**
     * The next position is held no lower than start.y. The step must stay inside the corridor, be
     * clear and uncrowded, and keep the landing at end usable.
     */
    boolean liveStep(FriendlyAnimal duck,Vec3 delta,DuckFlightSafety safety){Vec3 current=duck.position(),next=current.add(delta);next=new Vec3(next.x,Math.max(start.y,next.y),next.z);AABB sweep=safety.envelope(current,start.y).minmax(safety.envelope(next,start.y)),landing=safety.envelope(current,start.y).minmax(safety.envelope(next,start.y));return contains(current)&&contains(next)&&safety.clear(sweep)&&safety.flatColumn(landing,start.y,Math.max(current.y,next.y)+DuckFlightPolicy.ENVELOPE_TOP)&&safety.landing(end)&&safety.crowdClear(sweep);}
}
