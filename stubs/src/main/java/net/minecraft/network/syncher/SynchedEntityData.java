// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor, with dirty tracking and byte packing for the other side.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.network.FriendlyByteBuf;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<Integer, Item<?>> items = new TreeMap<>();
    private boolean dirty;

    /**
     * A new accessor for an entity class; ids continue after those of the class's superclasses.
     */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = nextId(owner);
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> owner) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) return next;
        }
        return 0;
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.getId())) throw new IllegalArgumentException("Duplicate id value for " + key.getId());
        items.put(key.getId(), new Item<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> key) {
        Item<?> item = items.get(key.getId());
        if (item == null) throw new IllegalArgumentException("Unknown synced data id " + key.getId());
        return (Item<T>) item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Item<T> item = item(key);
        if (!java.util.Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
        }
    }

    public boolean isDirty() { return dirty; }

    /** Writes the changed values (all of them with all=true) and clears the dirty marks. */
    public void pack(FriendlyByteBuf buf, boolean all) {
        for (Item<?> item : items.values()) {
            if (all || item.dirty) {
                buf.writeVarInt(item.key.getId() + 1);
                item.write(buf);
            }
            item.dirty = false;
        }
        buf.writeVarInt(0);
        dirty = false;
    }

    /** Reads values written by pack into this entity's data (the receiving side). */
    public void unpack(FriendlyByteBuf buf) {
        for (int id = buf.readVarInt() - 1; id >= 0; id = buf.readVarInt() - 1) {
            Item<?> item = items.get(id);
            if (item == null) throw new IllegalStateException("Unknown synced data id " + id);
            item.read(buf);
        }
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> key;
        T value;
        boolean dirty;

        Item(EntityDataAccessor<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        void write(FriendlyByteBuf buf) { key.getSerializer().write(buf, value); }
        void read(FriendlyByteBuf buf) { value = key.getSerializer().read(buf); }
    }
}
