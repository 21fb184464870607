// Stand-in for Forge's ModList: the set of loaded mod ids (the host adds the ones it provides).
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = Collections.synchronizedSet(new LinkedHashSet<>(Set.of("minecraft", "forge")));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public void addLoaded(String modId) {
        loaded.add(modId);
    }
}
