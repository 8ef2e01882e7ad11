// Stand-in for Minecraft's CollisionContext: who is asking for a collision shape (an entity, or nobody).
package net.minecraft.world.phys.shapes;

import java.util.Optional;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The entity the shape is asked for; empty for the plain context. */
    Optional<Entity> entity();

    static CollisionContext of(Entity entity) {
        return () -> Optional.of(entity);
    }

    static CollisionContext empty() {
        return Optional::empty;
    }
}
