// Stand-in for Jade's IServerDataProvider: writes server-side data that the client tooltip reads.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public interface IServerDataProvider<T> {
    Identifier getUid();

    void appendServerData(CompoundTag data, T accessor);
}
