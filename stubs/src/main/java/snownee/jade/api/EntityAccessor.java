// Stand-in for Jade's EntityAccessor: the looked-at entity with the server data and view settings.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public interface EntityAccessor {
    Entity getEntity();

    boolean isServerConnected();

    CompoundTag getServerData();

    /** Ticks per second. */
    float tickRate();

    boolean showDetails();
}
