/*
 * Exposes a player's Curios slots as sorted View records and wraps one slot, chosen by Key, as a
 * CuriosSlotTransactions.Slot. Both public methods return an empty or null result when the player
 * or key is null or the "curios" mod is not loaded. Curios API types are referenced only inside
 * the nested Api class, which is reached only after available() passes. A Key names a slot by
 * type, index and cosmetic flag, and slot() turns it back into live access on that slot.
 */
package com.pribetor.hdws.gear.curios;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosEquipmentBridge {
    public record Key(String type, int index, boolean cosmetic) {}
    /**
     * order and icon come from the slot type definition, so every slot of one type shares them.
     */
    public record View(Key key, ItemStack stack, ResourceLocation icon, int order) {}

    private CuriosEquipmentBridge() {}

    public static boolean available() {
        return ModList.get() != null && ModList.get().isLoaded("curios");
    }

    public static List<View> slots(Player player) {
        return player == null || !available() ? List.of() : Api.slots(player);
    }

    public static CuriosSlotTransactions.Slot slot(Player player, Key key) {
        return player == null || key == null || !available() ? null : Api.slot(player, key);
    }

    private static final class Api {
        static List<View> slots(Player player) {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElse(null);
            if (inventory == null) return List.of();
            List<View> result = new ArrayList<>();
            inventory.getCurios().forEach((type, handler) -> {
                ISlotType definition = CuriosApi.getSlot(type, player.m_9236_()).orElse(null);
                // A type with no definition for the level gets order 0 and a null icon, so it
                // sorts among the first.
                int order = definition == null ? 0 : definition.getOrder();
                var icon = definition == null ? null : definition.getIcon();
                for (int index = 0; index < handler.getStacks().getSlots(); index++) result.add(new View(
                        new Key(type, index, false), handler.getStacks().getStackInSlot(index), icon, order));
                // Cosmetic stacks are listed only for handlers that report hasCosmetic().
                if (handler.hasCosmetic()) for (int index = 0; index < handler.getCosmeticStacks().getSlots();
                        index++) result.add(new View(new Key(type, index, true),
                                handler.getCosmeticStacks().getStackInSlot(index), icon, order));
            });
            // Sorts by order, then type name, then regular before cosmetic (false sorts before
            // true), then index. A "ring" type with two slots and one cosmetic slot lists ring 0,
            // ring 1, then cosmetic ring 0.
            result.sort(Comparator.comparingInt(View::order)
                    .thenComparing(v -> v.key().type())
                    .thenComparing(v -> v.key().cosmetic())
                    .thenComparingInt(v -> v.key().index()));
            return result;
        }

        static CuriosSlotTransactions.Slot slot(Player player, Key key) {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElse(null);
            if (inventory == null) return null;
            ICurioStacksHandler handler = inventory.getStacksHandler(key.type()).orElse(null);
            // Returns null when the inventory is missing, the type is unknown, a cosmetic slot is
            // asked for where none exist, or the index is outside the handler's current slot
            // count.
            if (handler == null || key.cosmetic() && !handler.hasCosmetic()) return null;
            IDynamicStackHandler stacks = key.cosmetic() ? handler.getCosmeticStacks() : handler.getStacks();
            if (key.index() < 0 || key.index() >= stacks.getSlots()) return null;
            // The adapter holds the handler and index and reads the slot on every call, so it
            // follows later changes to that slot.
            return new CuriosSlotTransactions.Slot() {
                @Override
                public ItemStack get() {
                    return stacks.getStackInSlot(key.index());
                }

                @Override
                public boolean canTake(int amount) {
                    // A simulated extraction that changes nothing, true only when the whole amount
                    // could be taken.
                    return stacks.extractItem(key.index(), amount, true).m_41613_() == amount;
                }

                @Override
                public boolean accepts(ItemStack stack) {
                    // A stack passing m_41619_() is always accepted without asking the handler.
                    return stack.m_41619_() || stacks.isItemValid(key.index(), stack);
                }

                @Override
                public int limit(ItemStack stack) {
                    // The smaller of the slot's own limit and the stack's m_41741_() value.
                    return Math.min(stacks.getSlotLimit(key.index()), stack.m_41741_());
                }

                @Override
                public void set(ItemStack stack) {
                    stacks.setStackInSlot(key.index(), stack.m_41777_());
                }
            };
        }
    }
}
