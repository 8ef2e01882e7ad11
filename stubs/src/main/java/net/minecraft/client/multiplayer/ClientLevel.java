// Stand-in for Minecraft's ClientLevel: the client side's level (a plain Level marked client-side).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    /** Takes the times the server sends every second (the client keeps no clock of its own here). */
    public void setTimeFromServer(long gameTime, long dayTime, boolean tickDayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }
}
