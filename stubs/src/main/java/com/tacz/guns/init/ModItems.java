// Stand-in for TaCZ's ModItems: puts the gun, ammo, ammo box, attachment and grenade items under "tacz".
package com.tacz.guns.init;

import com.tacz.guns.item.AmmoBoxItem;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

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
    }
}
