// Stand-in for Minecraft's SynchedEntityData: per-entity storage of the values behind data accessors.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    /** Next free id per class; a subclass starts counting where its nearest registered superclass stopped. */
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;
    private final Object[] defaults;
    private final EntityDataAccessor<?>[] accessors;

    /** One value as the server sends it to tracking clients. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    private SynchedEntityData(SyncedDataHolder holder, Object[] values, EntityDataAccessor<?>[] accessors) {
        this.holder = holder;
        this.values = values;
        this.defaults = values.clone();
        this.accessors = accessors;
    }

    /** The values that differ from their defaults, as sent when a client starts tracking the entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<DataValue<?>> getNonDefaultValues() {
        // Minecraft returns null rather than an empty list when every value is at its default, but
        // this stub always returns a list.
        List<DataValue<?>> changed = new ArrayList<>();
        for (int id = 0; id < values.length; id++) {
            if (values[id] != null && !Objects.equals(values[id], defaults[id])) {
                EntityDataSerializer serializer = accessors[id].serializer();
                changed.add(new DataValue(id, serializer, serializer.copy(values[id])));
            }
        }
        return changed;
    }

    /** Takes values received from the server and tells the holder of each one. */
    public void assignValues(List<DataValue<?>> received) {
        for (DataValue<?> value : received) {
            EntityDataAccessor<?> accessor = accessors[value.id()];
            if (accessor.serializer() != value.serializer())
                throw new IllegalStateException("Synched data " + value.id() + " has another serializer on " + holder);
            values[value.id()] = copy(value);
            holder.onSyncedDataUpdated(accessor);
        }
    }

    private static <T> T copy(DataValue<T> value) {
        return value.serializer().copy(value.value());
    }

    /**
     * Unlike Minecraft, which rejects ids above 254, this stub hands out ids without limit.
     */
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
        // Nothing is marked dirty here, whereas in Minecraft a change also flags the value for the
        // next update packet.
        if (!Objects.equals(old, value)) {
            values[accessor.id()] = accessor.serializer().copy(value);
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> defined = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> definedAccessors = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (defined.containsKey(accessor.id()))
                throw new IllegalArgumentException("Duplicate synched data id " + accessor.id());
            defined.put(accessor.id(), Objects.requireNonNull(value, "value"));
            definedAccessors.put(accessor.id(), accessor);
            return this;
        }

        public SynchedEntityData build() {
            // Ids left undefined become null slots here, whereas Minecraft's builder throws when
            // any id of the entity's class was never defined.
            int size = 0;
            for (int id : defined.keySet()) size = Math.max(size, id + 1);
            Object[] values = new Object[size];
            defined.forEach((id, value) -> values[id] = value);
            EntityDataAccessor<?>[] accessors = new EntityDataAccessor<?>[size];
            definedAccessors.forEach((id, accessor) -> accessors[id] = accessor);
            return new SynchedEntityData(holder, values, accessors);
        }
    }
}
