// Stand-in for Minecraft's Registry: id <-> value table (insertion-ordered), with an optional default entry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceLocation name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keyOf = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    /** A registry; with a non-null defaultKey, lookups of unknown ids give the entry under that key. */
    public Registry(ResourceLocation name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byKey.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + name);
        if (keyOf.containsKey(value)) throw new IllegalStateException("Value registered twice in " + name + ": " + id);
        byKey.put(id, value);
        keyOf.put(value, id);
        byId.add(value);
        return value;
    }

    public ResourceLocation name() { return name; }

    /** The entry under the id; unknown ids give the default entry, or null for registries without one. */
    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byKey.get(id);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }
    public T get(ResourceLocation id) { return m_7745_(id); }

    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byKey.get(id)); }

    /** The id of a value; unregistered values give the default key (or null without one). */
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = keyOf.get(value);
        return id != null ? id : defaultKey;
    }
    public ResourceLocation getKey(T value) { return m_7981_(value); }

    public boolean containsValue(T value) { return keyOf.containsKey(value); }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byKey.keySet()); }
    public int size() { return byKey.size(); }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(byId).iterator(); }

    @Override public String toString() { return "Registry[" + name + "]"; }
}
