// Stand-in for Forge's ForgeRegistry: an IForgeRegistry backed by the shared net.minecraft.core.Registry (same contents).
package net.minecraftforge.registries;

import java.util.Iterator;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;

    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return registry.name();
    }

    @Override
    public void register(ResourceLocation key, V value) {
        registry.register(key, value);
    }

    /** Like the game registry: unknown ids give its default entry (air for items and blocks), else null. */
    @Override
    public V getValue(ResourceLocation key) {
        return registry.get(key);
    }

    /** The id of a registered value, or null when it is not registered. */
    @Override
    public ResourceLocation getKey(V value) {
        return registry.containsValue(value) ? registry.getKey(value) : null;
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }
}
