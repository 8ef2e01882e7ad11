// Stand-in for Minecraft's SynchedEntityData: per-entity storage of the values behind data accessors.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    /** Next free id per class; a subclass starts counting where its nearest registered superclass stopped. */
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;

    private SynchedEntityData(SyncedDataHolder holder, Object[] values) {
        this.holder = holder;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner,
                                                                  EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner);
        } else {
            id = 0;
            for (Class<?> parent = owner.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                if (ID_COUNTS.containsKey(parent)) {
                    id = ID_COUNTS.get(parent);
                    break;
                }
            }
        }
        ID_COUNTS.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id >= values.length || values[id] == null)
            throw new IllegalStateException("Synched data " + id + " was never defined for " + holder);
        return (T) values[id];
    }

    /** Stores a copy of the value and tells the holder, when it differs from the current one. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        T old = get(accessor);
        if (!Objects.equals(old, value)) {
            values[accessor.id()] = accessor.serializer().copy(value);
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> defined = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (defined.containsKey(accessor.id()))
                throw new IllegalArgumentException("Duplicate synched data id " + accessor.id());
            defined.put(accessor.id(), Objects.requireNonNull(value, "value"));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            for (int id : defined.keySet()) size = Math.max(size, id + 1);
            Object[] values = new Object[size];
            defined.forEach((id, value) -> values[id] = value);
            return new SynchedEntityData(holder, values);
        }
    }
}
