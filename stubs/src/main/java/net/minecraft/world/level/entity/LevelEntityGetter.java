// Stand-in for Minecraft's LevelEntityGetter: a level's entity index by UUID and box.
package net.minecraft.world.level.entity;

import java.util.UUID;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

public interface LevelEntityGetter<T> {
    T get(UUID uuid);

    /** Visits entities the test accepts whose box meets the area, until the visitor answers ABORT. */
    <U extends T> void get(EntityTypeTest<T, U> test, AABB area, AbortableIterationConsumer<U> visitor);
}
