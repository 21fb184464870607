// Stand-in for Curios's ICurioStacksHandler: one slot type's regular and cosmetic stacks on an entity.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    boolean hasCosmetic();
}
