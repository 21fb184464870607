// Stand-in for Curios's CurioStacksHandler: one slot type's regular and cosmetic rows.
package top.theillusivec4.curios.common;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final SlotType type;
    private final DynamicStackHandler stacks;
    private final DynamicStackHandler cosmeticStacks;

    public CurioStacksHandler(SlotType type) {
        this.type = type;
        this.stacks = new DynamicStackHandler(type.getSize(), type::isItemValid);
        this.cosmeticStacks = new DynamicStackHandler(type.hasCosmetic() ? type.getSize() : 0, type::isItemValid);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    /** Has no slots when the type has no cosmetic row. */
    @Override
    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public boolean hasCosmetic() {
        return type.hasCosmetic();
    }
}
