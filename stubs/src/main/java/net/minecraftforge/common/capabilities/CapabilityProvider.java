// Stand-in for Forge's CapabilityProvider: keeps the providers attached to an object (entity) via AttachCapabilitiesEvent.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Use either as a base class ({@code class Entity extends CapabilityProvider<Entity>}, calling
 * {@code super(Entity.class)}) or as a field ({@code new CapabilityProvider<>(Entity.class, this)}).
 * Providers are gathered on first use by posting AttachCapabilitiesEvent on MinecraftForge.EVENT_BUS.
 */
public class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final B owner;
    private final Map<ResourceLocation, ICapabilityProvider> providers = new LinkedHashMap<>();
    private boolean gathered;
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this(baseClass, null);
    }

    public CapabilityProvider(Class<B> baseClass, B owner) {
        this.baseClass = baseClass;
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    public final void gatherCapabilities() {
        if (gathered) return;
        gathered = true;
        B object = owner != null ? owner : (B) this;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, object);
        MinecraftForge.EVENT_BUS.post(event);
        providers.putAll(event.getCapabilities());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        gatherCapabilities();
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : providers.values()) {
            LazyOptional<T> result = p.getCapability(cap, side);
            if (result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
    }

    public void reviveCaps() {
        valid = true;
    }

    /** The data of every serializable attached provider, keyed by its id (Forge saves it as "ForgeCaps"). */
    public CompoundTag serializeCaps() {
        gatherCapabilities();
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) tag.m_128365_(e.getKey().toString(), s.serializeNBT());
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeCaps(CompoundTag tag) {
        gatherCapabilities();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof INBTSerializable s && tag.m_128441_(key)) {
                Tag data = tag.m_128423_(key);
                s.deserializeNBT(data);
            }
        }
    }
}
