// Stand-in for Minecraft's LookControl: turns the mob's head (yaw and pitch) toward a looked-at point
// for a couple of ticks after each setLookAt, otherwise back toward the body.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    /** Head turn speed and pitch limit used when the caller gives none, in degrees. */
    private static final float DEFAULT_YAW_SPEED = 10.0F;
    private static final float DEFAULT_MAX_PITCH = 40.0F;

    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z) {
        // The defaults here are fixed, while Minecraft passes the mob's own head turn speed and
        // maximum head pitch.
        setLookAt(x, y, z, DEFAULT_YAW_SPEED, DEFAULT_MAX_PITCH);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    /**
     * Unlike Minecraft, this tick does not reset the pitch to zero each time and does not keep the
     * head near the body while the mob navigates.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getEyeY();
            double dz = wantedZ - mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5D || Math.abs(dz) > 1.0E-5D) {
                float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
                mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
            }
            if (Math.abs(dy) > 1.0E-5D || horizontal > 1.0E-5D) {
                float pitch = (float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI));
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, DEFAULT_YAW_SPEED);
        }
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float delta = MoveControl.wrapDegrees(to - from);
        delta = Math.max(-maxDelta, Math.min(maxDelta, delta));
        return from + delta;
    }
}
