// Stand-in for Forge's CapabilityManager: one Capability object per capability type name.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new HashMap<>();

    private CapabilityManager() {
    }

    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return get(token.getType());
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> get(String typeName) {
        return (Capability<T>) CAPABILITIES.computeIfAbsent(typeName, Capability::new);
    }

    /** Registers a capability type (RegisterCapabilitiesEvent, @AutoRegisterCapability): its Capability is made now. */
    public static void register(Class<?> type) {
        get(type.getName());
    }
}
