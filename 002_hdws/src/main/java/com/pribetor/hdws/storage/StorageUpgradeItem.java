package com.pribetor.hdws.storage;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Personal storage upgrade item carrying a tab bonus; it is applied from the
 * gear grid, not by using it from the hand.
 */
public class StorageUpgradeItem extends Item {

    /**
     * A negative bonus selects the "all" variant of the tooltip and the upgrade message.
     */
    private final int bonus;

    public StorageUpgradeItem(int bonus) {
        super(new Item.Properties());
        this.bonus = bonus;
    }

    public int getBonus() { return bonus; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // using it from the hand does not apply the upgrade
        ItemStack stack = player.m_21120_(hand);
        // Returns the held stack unchanged, so using the item from the hand has no effect.
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The bonus is passed as the format argument in both variants.
        tooltip.add(Component.m_237110_(
                bonus < 0 ? "tooltip.hdws.storage_upgrade_all" : "tooltip.hdws.storage_upgrade", bonus));
        tooltip.add(Component.m_237115_("tooltip.hdws.upgrade_hint"));
    }
}
