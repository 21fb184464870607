// Stand-in for Minecraft's GameRules: per-level boolean rules by key (keepInventory, ...).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /**
     * Only keepInventory is defined here; the game registers many more rules.
     */
    public static final Key f_46133_ = new Key("keepInventory", false);

    private final Map<Key, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key key) { return values.getOrDefault(key, key.defaultValue()); }

    public void set(Key key, boolean value) { values.put(key, value); }

    public record Key(String id, boolean defaultValue) {
        @Override public String toString() { return id; }
    }
}
