// Stand-in for TaCZ's AmmoBoxItem: holds one ammo type's rounds in its NBT.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IAmmoBox;
import net.minecraft.world.item.Item;

public class AmmoBoxItem extends Item implements IAmmoBox {
    public AmmoBoxItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
