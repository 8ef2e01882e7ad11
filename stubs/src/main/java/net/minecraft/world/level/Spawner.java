// Stand-in for Minecraft's Spawner: block entities that spawn a mob; spawn eggs set which one.
package net.minecraft.world.level;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public interface Spawner {
    void setEntityId(EntityType<?> type, RandomSource random);
}
