// Stand-in for Minecraft's EntityAccess: what the entity store sees of an entity (a marker here).
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
