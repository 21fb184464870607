package com.pribetor.hdws.gear;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Общий способ отличать разные модели оружия TaCZ.
 *
 * TaCZ использует один Item для разных моделей оружия, поэтому GunId — обязательная
 * часть идентичности. Name используется только как слабый fallback для предметов без GunId.
 */
public class ItemIdentity {

    /** Стабильный ключ модели предмета. Разные GunId обязаны давать разные ключи. */
    public static String getKey(ItemStack stack) {
        // All empty stacks share the empty key. sameModel rules them out separately.
        if (stack.m_41619_()) return "";

        ResourceLocation registryId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String base = registryId.toString();
        CompoundTag tag = stack.m_41783_();

        // TaCZ-оружие: GunId (строковый тег) — самый точный признак модели.
        if (tag != null && tag.m_128425_("GunId", 8)) {
            // A GunId stored as any non-string tag type is ignored, and the stack falls through to
            // the name key.
            return base + "#gun:" + tag.m_128461_("GunId");
        }

        // Предметы без GunId различаем по отображаемому имени.
        try {
            String displayName = stack.m_41786_().getString();
            if (displayName == null || displayName.isBlank()) return base;
            // A renamed stack gets a different key, so two otherwise equal items with different
            // names count as different models.
            return base + "#name:" + displayName;
        } catch (Exception ignored) {
            return base;
        }
    }

    /** True, если два стека считаются одинаковыми моделями оружия. */
    public static boolean sameModel(ItemStack a, ItemStack b) {
        // Two empty stacks are never the same model, even though both keys would be "".
        if (a.m_41619_() || b.m_41619_()) return false;
        return getKey(a).equals(getKey(b));
    }

    /** Полное сравнение стеков без транспортных тегов. */
    public static boolean sameStackVariant(ItemStack a, ItemStack b) {
        // hdwsPin is removed from both sides, so a pinned copy and an unpinned copy compare equal.
        return ItemStack.m_150942_(withoutTransportTags(a), withoutTransportTags(b));
    }

    /** Копия стека без тега hdwsPin; пустой тег удаляется целиком. */
    public static ItemStack withoutTransportTags(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        CompoundTag tag = copy.m_41783_();
        if (tag != null) {
            tag.m_128473_("hdwsPin");
            // Dropping an emptied tag lets a stack that only had hdwsPin equal one that never had
            // a tag.
            if (tag.m_128456_()) copy.m_41751_(null);
        }
        return copy;
    }
}
