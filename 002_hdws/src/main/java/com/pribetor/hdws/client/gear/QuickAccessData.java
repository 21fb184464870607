package com.pribetor.hdws.client.gear;

import com.pribetor.hdws.gear.GearCapability;
import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.GridStack;
import com.pribetor.hdws.gear.ItemIdentity;
import com.pribetor.hdws.network.ModNetwork;
import com.pribetor.hdws.network.SetQuickAccessPacket;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side storage for Quick Access bound items.
 * 9 slots, each stores the bound item stack.
 * Reads prefer the player's capability; changes are sent to the server via ModNetwork packet.
 */
public class QuickAccessData {
    /**
     * Bound item stacks for each of the 9 slots.
     * Used as a fallback when the capability is unavailable.
     * Local cache updated immediately after user action.
     */
    private static final ItemStack[] localCache = new ItemStack[9];
    
    static {
        // Every slot starts as ItemStack.f_41583_, so the array never holds null.
        Arrays.fill(localCache, ItemStack.f_41583_);
    }
    
    /**
     * Bind a single-item copy of a stack to a Quick Access slot.
     * Automatically sent to the server via ModNetwork packet.
     */
    public static void setBoundStack(int slot, ItemStack stack) {
        // Slots outside 0..8 are ignored without error.
        if (slot < 0 || slot >= 9) {
            return;
        }
        // A null or empty stack stores ItemStack.f_41583_, which unbinds the slot.
        ItemStack toStore = (stack != null && !stack.m_41619_()) 
            ? stack.m_255036_(1)
            : ItemStack.f_41583_;
        
        // The cache is written before sending, so local reads reflect the change while no
        // capability is available to read from.
        localCache[slot] = toStore;
        
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91074_ != null) {
                // With no player present the binding stays local only and is never sent.
                ModNetwork.CHANNEL.sendToServer(new SetQuickAccessPacket(slot, toStore));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** Forgets the cached bindings, so the next world or player does not inherit them. */
    public static void clearCache() {
        Arrays.fill(localCache, ItemStack.f_41583_);
    }

    /**
     * Get the bound stack for a slot.
     * Reads from capability or returns cached value.
     */
    public static ItemStack getBoundStack(int slot) {
        if (slot < 0 || slot >= 9) {
            return ItemStack.f_41583_;
        }
        
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91074_ != null) {
                ItemStack stack = mc.f_91074_.getCapability(GearCapability.GEAR)
                    .map(cap -> cap.getBoundStack(slot))
                    .orElse(null);
                // A capability value, empty or not, refreshes the cache. Without a capability
                // the read falls back to whatever the cache holds.
                if (stack != null) {
                    localCache[slot] = stack;
                    return stack;
                }
            }
        } catch (Exception e) {
            // Fall through to cache
        }
        
        return localCache[slot];
    }
    
    /**
     * Find which slot has this stack bound, or -1.
     * Uses capability if available, then cache.
     */
    public static int getSlotByStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return -1;
        }
        
        // Try capability first
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91074_ != null) {
                Integer slot = mc.f_91074_.getCapability(GearCapability.GEAR)
                    .map(cap -> cap.getSlotByStack(stack))
                    .orElse(null);
                // The capability's answer, -1 included, is final; the cache is scanned only without one.
                if (slot != null) {
                    return slot;
                }
            }
        } catch (Exception e) {
            // Fall through to cache
        }
        
        // Fallback to cache
        for (int i = 0; i < 9; i++) {
            // Match by model rather than exact stack
            if (ItemIdentity.sameModel(localCache[i], stack)) {
                // The lowest matching cache slot wins if several share a model.
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Resolve the stack to display for a Quick Access slot: combines the quantity
     * across every stored copy of the same model and uses the first copy found,
     * so the cell shows one merged item instead of a stack per copy.
     */
    public static ItemStack resolveDisplayStack(Player player, int slot) {
        if (player == null) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) player = mc.f_91074_;
        }
        // A null argument falls back to the client's player; if that is also null, nothing is
        // shown.
        if (player == null) return ItemStack.f_41583_;

        ItemStack boundStack = getBoundStack(slot);
        if (boundStack.m_41619_()) return ItemStack.f_41583_;

        GearInventoryData data;
        try {
            data = player.getCapability(GearCapability.GEAR).orElse(null);
        } catch (Exception e) {
            return ItemStack.f_41583_;
        }
        if (data == null) return ItemStack.f_41583_;

        ItemStack firstFound = ItemStack.f_41583_;
        int totalCount = 0;
        try {
            // Gear slots are scanned before the grid, so firstFound prefers a gear slot copy.
            for (GearSlot gearSlot : GearSlot.values()) {
                ItemStack s = data.getSlot(gearSlot);
                if (!s.m_41619_() && ItemIdentity.sameModel(s, boundStack)) {
                    if (firstFound.m_41619_()) firstFound = s;
                    totalCount += s.m_41613_();
                }
            }
            for (GridStack gs : data.getGrid().getItems()) {
                ItemStack s = gs.getStack();
                if (!s.m_41619_() && ItemIdentity.sameModel(s, boundStack)) {
                    if (firstFound.m_41619_()) firstFound = s;
                    totalCount += s.m_41613_();
                }
            }
        } catch (Exception e) {
            // An exception mid-scan keeps whatever was found and counted up to that point.
            e.printStackTrace();
        }

        if (firstFound.m_41619_()) return ItemStack.f_41583_;

        ItemStack displayStack = firstFound.m_41777_();
        // The total is not capped. For example, copies of 16 and 5 display as one stack of 21 with
        // the first copy's data.
        displayStack.m_41764_(totalCount);
        return displayStack;
    }
}
