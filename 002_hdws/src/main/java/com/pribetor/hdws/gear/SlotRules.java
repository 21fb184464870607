package com.pribetor.hdws.gear;

import com.tacz.guns.api.item.IGun;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.Locale;

/**
 * Правила, какие предметы подходят в оружейные слоты снаряжения.
 *
 * MAIN_WEAPON: всё, кроме ножей.
 * SECONDARY_WEAPON: только пистолеты.
 * KNIFE:  только ножи.
 * GRENADE: только гранаты.
 * Остальные слоты: без ограничений.
 */
public final class SlotRules {

    private SlotRules() {}

    /** Нож: по пути id (knife/katana/karambit/dagger/melee) или по тегу MeleeId в NBT. */
    public static boolean isKnife(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // This is substring matching, so an id such as "knife_sheath" also counts as a knife.
        if (id != null) {
            String path = id.m_135815_().toLowerCase();
            if (path.contains("knife") || path.contains("katana") || path.contains("karambit") || path.contains("dagger") || path.contains("melee")) return true;
        }
        // Иначе — по тегу MeleeId в NBT
        return stack.m_41783_() != null && stack.m_41783_().m_128441_("MeleeId");
    }

    public static boolean isPistol(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (!(stack.m_41720_() instanceof IGun gun)) return false;
        String gunId = gun.getGunId(stack).toString();
        String cat = GunSizeConfig.getCategory(gunId);
        // A configured category always decides. The path fallback applies only when GunSizeConfig
        // returns null, and items that are not IGun are never pistols.
        if (cat != null) return cat.equalsIgnoreCase("PISTOL");
        // fallback: путь item
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && id.m_135815_().toLowerCase().contains("pistol");
    }

    public static boolean fitsWeaponSlot(GearSlot slot, ItemStack stack) {
        return switch (slot) {
            // Anything that is not a knife passes here, including pistols and non-weapons.
            case MAIN_WEAPON -> !isKnife(stack);
            case SECONDARY_WEAPON -> isPistol(stack);
            case KNIFE -> isKnife(stack);
            case GRENADE -> isGrenadeLike(stack);
            // Slots not listed accept any stack.
            default -> true;
        };
    }

    /** Похож ли предмет на гранату: по пути в реестре или по интерфейсу TACZ IThrowable. */
    public static boolean isGrenadeLike(ItemStack st) {
        if (st.m_41619_()) return false;
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_());
        if (key != null) {
            String path = key.m_135815_().toLowerCase(Locale.ROOT);
            // A registry path containing "grenade" or "throwable" is enough. Otherwise the class
            // is looked up by name; if it is absent the item does not count.
            if (path.contains("grenade") || path.contains("throwable")) return true;
        }
        try {
            Class<?> throwable = Class.forName("com.tacz.guns.api.item.IThrowable");
            return throwable.isInstance(st.m_41720_());
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
