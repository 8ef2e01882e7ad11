// Stand-in for Minecraft's ClientLevel: the client side's level (a plain Level marked client-side).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
