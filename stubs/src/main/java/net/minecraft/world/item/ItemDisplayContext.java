// Stand-in for Minecraft's ItemDisplayContext: how an item is being displayed (held, on the ground, ...).
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE
}
