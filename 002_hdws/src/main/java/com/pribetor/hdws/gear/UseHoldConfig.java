/*
 * Gives the hold time in ticks for using an item: a registered per-item override if there is one,
 * otherwise the stack's own value, never below 1.
 */
package com.pribetor.hdws.gear;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class UseHoldConfig {

    private static final Map<Item, Integer> OVERRIDES = new HashMap<>();

    public static void register(Item item, int ticks) {
        // Overrides below 1 are stored as 1.
        OVERRIDES.put(item, Math.max(1, ticks));
    }

    public static int getHoldTicks(ItemStack stack) {
        Integer override = OVERRIDES.get(stack.m_41720_());
        if (override != null) return override;
        int vanilla = stack.m_41779_();
        return vanilla > 0 ? vanilla : 1;
    }
}
