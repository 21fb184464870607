// Stand-in for Curios's SlotType: id, size, order, icon, cosmetic row and which items fit.
package top.theillusivec4.curios.common;

import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.ISlotType;

/**
 * Holds slot settings fixed in the constructor; isItemValid only runs the given predicate, and a
 * null predicate is replaced by one that accepts every stack.
 */
public final class SlotType implements ISlotType {
    private final String identifier;
    private final int size;
    private final int order;
    private final ResourceLocation icon;
    private final boolean cosmetic;
    private final Predicate<ItemStack> validator;

    /** validator decides which non-empty stacks the slots take (Curios uses item tags for this). */
    public SlotType(String identifier, int size, int order, ResourceLocation icon, boolean cosmetic, Predicate<ItemStack> validator) {
        this.identifier = identifier;
        this.size = size;
        this.order = order;
        this.icon = icon;
        this.cosmetic = cosmetic;
        this.validator = validator == null ? s -> true : validator;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public ResourceLocation getIcon() {
        return icon;
    }

    @Override
    public boolean hasCosmetic() {
        return cosmetic;
    }

    public boolean isItemValid(ItemStack stack) {
        return validator.test(stack);
    }

    @Override
    public String toString() {
        return "SlotType[" + identifier + " x" + size + ", order " + order + "]";
    }
}
