// Stand-in for Minecraft's NbtUtils: the pattern comparison of tags.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {}

    /**
     * True when every entry of the pattern is found in the actual tag (compounds may hold more keys).
     * Lists: with partialLists each pattern element must match some actual element, otherwise the
     * lists must be equal. A null pattern matches anything.
     */
    public static boolean m_129235_(Tag pattern, Tag actual, boolean partialLists) {
        if (pattern == actual || pattern == null) return true;
        if (actual == null || pattern.getClass() != actual.getClass()) return false;
        if (pattern instanceof CompoundTag p) {
            CompoundTag a = (CompoundTag) actual;
            for (String key : p.m_128431_()) {
                if (!m_129235_(p.m_128423_(key), a.m_128423_(key), partialLists)) return false;
            }
            return true;
        }
        if (pattern instanceof ListTag p && partialLists) {
            ListTag a = (ListTag) actual;
            if (p.isEmpty()) return a.isEmpty();
            for (Tag want : p) {
                boolean found = false;
                for (Tag have : a) {
                    if (m_129235_(want, have, true)) { found = true; break; }
                }
                if (!found) return false;
            }
            return true;
        }
        return pattern.equals(actual);
    }
}
