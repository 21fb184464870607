// Stand-in for Curios's DynamicStackHandler: a fixed row of item slots with a validity check.
package top.theillusivec4.curios.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Keeps its size for life, unlike Curios's row, which can grow and shrink; a slot out of range
 * throws IndexOutOfBoundsException.
 */
public class DynamicStackHandler implements IDynamicStackHandler {
    private final List<ItemStack> stacks;
    private final Predicate<ItemStack> validator;

    public DynamicStackHandler(int size, Predicate<ItemStack> validator) {
        this.stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
        this.validator = validator;
    }

    private void check(int slot) {
        if (slot < 0 || slot >= stacks.size()) throw new IndexOutOfBoundsException("Slot " + slot + " not in [0," + stacks.size() + ")");
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        check(slot);
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        check(slot);
        stacks.set(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    /** Like a plain item handler: the stack's own maximum usually decides. */
    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return stack != null && !stack.m_41619_() && validator.test(stack);
    }

    /** Returns what was (or would be) taken, at most amount. */
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = getStackInSlot(slot);
        if (amount <= 0 || existing.m_41619_()) return ItemStack.f_41583_;
        // Takes at most the stack's own count, without the cap at the item's maximum stack size
        // that Forge's ItemStackHandler applies.
        int taken = Math.min(amount, existing.m_41613_());
        ItemStack out = existing.m_255036_(taken);
        if (!simulate) {
            if (taken >= existing.m_41613_()) stacks.set(slot, ItemStack.f_41583_);
            else existing.m_41774_(taken);
        }
        return out;
    }
}
