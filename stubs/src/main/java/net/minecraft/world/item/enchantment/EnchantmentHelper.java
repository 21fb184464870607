// Stand-in for Minecraft's EnchantmentHelper: reads a stack's "Enchantments" list.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** True when the stack carries the curse of binding. */
    public static boolean m_44920_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            if ("minecraft:binding_curse".equals(list.m_128728_(i).m_128461_("id"))) return true;
        }
        return false;
    }
}
