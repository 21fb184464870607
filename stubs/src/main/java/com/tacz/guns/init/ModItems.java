// Stand-in for TaCZ's ModItems: puts the gun, ammo, ammo box, attachment and grenade items under "tacz", and its creative tab of the index's items.
package com.tacz.guns.init;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.AmmoBoxItemBuilder;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.item.AmmoBoxItem;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public final class ModItems {
    public static final ModernKineticGunItem MODERN_KINETIC_GUN = new ModernKineticGunItem();
    public static final AmmoItem AMMO = new AmmoItem();
    public static final AmmoBoxItem AMMO_BOX = new AmmoBoxItem();
    public static final AttachmentItem ATTACHMENT = new AttachmentItem();
    /** A hand grenade: a plain item that stacks to 4 (the mod knows grenades by "grenade" in the id). */
    public static final Item GRENADE = new Item(new Item.Properties().stacksTo(4));
    private static boolean registered;

    private ModItems() {}

    /** Registers tacz:modern_kinetic_gun, tacz:ammo, tacz:ammo_box, tacz:attachment and tacz:grenade once. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        BuiltInRegistries.f_257033_.register(new ResourceLocation("tacz", "modern_kinetic_gun"), MODERN_KINETIC_GUN);
        BuiltInRegistries.f_257033_.register(new ResourceLocation("tacz", "ammo"), AMMO);
        BuiltInRegistries.f_257033_.register(new ResourceLocation("tacz", "ammo_box"), AMMO_BOX);
        BuiltInRegistries.f_257033_.register(new ResourceLocation("tacz", "attachment"), ATTACHMENT);
        BuiltInRegistries.f_257033_.register(new ResourceLocation("tacz", "grenade"), GRENADE);
        CreativeModeTabs.register(Component.m_237115_("itemGroup.tacz.guns"),
                GunItemBuilder.create().setId(new ResourceLocation("tacz", "ak47")).build(), ModItems::tabItems);
    }

    /** Every gun of the index (magazine full), an empty ammo box, every ammo and every attachment. */
    private static List<ItemStack> tabItems() {
        List<ItemStack> out = new ArrayList<>();
        TimelessAPI.getAllCommonGunIndex().forEach(e -> out.add(GunItemBuilder.create().setId(e.getKey()).build()));
        out.add(AmmoBoxItemBuilder.create().build());
        TimelessAPI.getAllCommonAmmoIndex().forEach(e -> out.add(AmmoItemBuilder.create().setId(e.getKey()).build()));
        TimelessAPI.getAllCommonAttachmentIndex().forEach(e -> out.add(AttachmentItemBuilder.create().setId(e.getKey()).build()));
        return out;
    }
}
