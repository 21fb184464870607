// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armor slots, 1 offhand slot and selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = slots(36);
    public final List<ItemStack> f_35975_ = slots(4);
    public final List<ItemStack> f_35976_ = slots(1);
    public final List<ItemStack> items = f_35974_;
    public int f_35977_;

    private static List<ItemStack> slots(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    private List<ItemStack> listOf(int slot) {
        if (slot < 36) return f_35974_;
        return slot < 40 ? f_35975_ : f_35976_;
    }

    private static int indexOf(int slot) {
        if (slot < 36) return slot;
        return slot < 40 ? slot - 36 : slot - 40;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_;
        return listOf(slot).get(indexOf(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= m_6643_()) return;
        listOf(slot).set(indexOf(slot), stack == null ? ItemStack.f_41583_ : stack);
    }

    /** First empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** Merges into matching stacks, then fills empty main slots; shrinks the argument by what went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Unlike Minecraft, which first tops up the selected hotbar stack and then the offhand
        // stack, this stub merges into main slots in index order only and never into the offhand.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                if (move > 0) {
                    here.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) break;
            f_35974_.set(free, stack.m_41620_(Math.max(1, stack.m_41741_())));
        }
        m_6596_();
        return stack.m_41619_();
    }

    @Override
    public void m_6211_() {
        for (List<ItemStack> list : List.of(f_35974_, f_35975_, f_35976_)) {
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
        }
        m_6596_();
    }

    /**
     * Minecraft counts each change here; this stub keeps no count.
     */
    @Override
    public void m_6596_() {
    }
}
