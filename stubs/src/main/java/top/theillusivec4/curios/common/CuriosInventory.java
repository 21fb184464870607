// Stand-in for Curios's CuriosInventory: an entity's stacks handlers, one per slot type, saved as NBT.
package top.theillusivec4.curios.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Fixes its slot types at construction, and load fills only those types, ignoring any other types
 * in the tag; rows are saved as positional ItemStack lists, a layout of its own rather than
 * Curios's.
 */
public class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CuriosInventory(Iterable<SlotType> types) {
        for (SlotType type : types) curios.put(type.getIdentifier(), new CurioStacksHandler(type));
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    /** Each slot type's regular and cosmetic rows: {type: {Stacks: [..], Cosmetics: [..]}}. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        curios.forEach((id, handler) -> {
            CompoundTag type = new CompoundTag();
            type.m_128365_("Stacks", saveRow(handler.getStacks()));
            if (handler.hasCosmetic()) type.m_128365_("Cosmetics", saveRow(handler.getCosmeticStacks()));
            tag.m_128365_(id, type);
        });
        return tag;
    }

    public void load(CompoundTag tag) {
        curios.forEach((id, handler) -> {
            CompoundTag type = tag.m_128469_(id);
            loadRow(handler.getStacks(), type.m_128437_("Stacks", 10));
            if (handler.hasCosmetic()) loadRow(handler.getCosmeticStacks(), type.m_128437_("Cosmetics", 10));
        });
    }

    private static ListTag saveRow(IDynamicStackHandler row) {
        ListTag list = new ListTag();
        for (int i = 0; i < row.getSlots(); i++) list.add(row.getStackInSlot(i).save(new CompoundTag()));
        return list;
    }

    private static void loadRow(IDynamicStackHandler row, ListTag list) {
        for (int i = 0; i < row.getSlots(); i++) row.setStackInSlot(i, i < list.size() ? ItemStack.m_41712_(list.m_128728_(i)) : ItemStack.f_41583_);
    }
}
