package com.pribetor.hdws.gear;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ItemIdentity {

    /** Ключ для группировки: ID предмета + опциональное имя/идентификатор (напр. GunId TaCZ). */
    public static String getKey(ItemStack stack) {
        // Key forms: "<id>#gun:<GunId>" when a GunId tag is present; otherwise
        // "<id>#name:<display>" for a non-blank display name; otherwise the bare registry id. The
        // result is "" when m_41619_() is true.
        if (stack.m_41619_()) return "";
        ResourceLocation registryId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String base = registryId.toString();

        CompoundTag tag = stack.m_41783_();
        // строковый тег "GunId" отличает разные ганы с одним ID предмета
        if (tag != null && tag.m_128425_("GunId", 8)) {
            return base + "#gun:" + tag.m_128461_("GunId");
        }

        // Fallback на отображаемое имя — поможет для переименованных предметов
        try {
            var display = stack.m_41786_().getString();
            if (display != null && !display.isBlank()) {
                return base + "#name:" + display;
            }
        } catch (Exception ignored) {}

        return base;
    }

    public static boolean sameModel(ItemStack a, ItemStack b) {
        // Two "" keys would be equal, so stacks where m_41619_() holds never match.
        if (a.m_41619_() || b.m_41619_()) return false;
        return getKey(a).equals(getKey(b));
    }
}
