// Stand-in for Minecraft's PersistentEntitySectionManager: named by the Fabric-port mixin only; levels keep their entities themselves.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {
}
