// Stand-in for Curios's ISlotType: a curio slot type definition (id, size, order, icon, cosmetic row).
package top.theillusivec4.curios.api.type;

import net.minecraft.resources.ResourceLocation;

public interface ISlotType {
    String getIdentifier();

    int getSize();

    int getOrder();

    ResourceLocation getIcon();

    boolean hasCosmetic();
}
