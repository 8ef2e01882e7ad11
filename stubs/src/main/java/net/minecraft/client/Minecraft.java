// Stand-in for Minecraft's client: one client level with its local player, who is also the camera; no window, no rendering loop.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final ClientLevel level;
    public final LocalPlayer player;
    /** The entity under the crosshair, or null. */
    public Entity crosshairPickEntity;
    private Entity cameraEntity;

    private Minecraft() {
        level = new ClientLevel();
        player = new LocalPlayer(level);
        cameraEntity = player;
    }

    /** The client, made on first use. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }
}
