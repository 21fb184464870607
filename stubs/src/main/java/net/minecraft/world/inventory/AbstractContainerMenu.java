// Stand-in for Minecraft's AbstractContainerMenu: the slots of an open menu and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    /** Host hook: sends this menu's slots and cursor to the client; null while nothing is attached. */
    public Consumer<AbstractContainerMenu> synchronizer;

    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    public void m_38946_() {
        if (synchronizer != null) {
            synchronizer.accept(this);
        }
    }

    public void m_150429_() {
        if (synchronizer != null) {
            synchronizer.accept(this);
        }
    }
}
