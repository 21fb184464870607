/*
 * Turns an ItemStack into its grid footprint in cells, as width by height before rotation. Stacks
 * with a string GunId tag are sized by GunSizeConfig, computed with the TaCZ gun type when no
 * entry exists, then adjusted by GunAttachmentSize. Other items are sized by ItemSizeConfig by
 * registry id, then by item class, then by words in the registry path, ending at 1 by 1. hitboxFor
 * turns the same size into a world box around a dropped item.
 */
package com.pribetor.hdws.gear;

import com.pribetor.hdws.gear.attachment.GunAttachmentSize;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;

public class GridItemProperties {

    
    public record Size(int width, int height) {
    }

    
    /**
     * Order decides ties: a config entry overrides class sizes, and class checks come before path
     * words. Example: a SwordItem whose path contains "rifle" stays 1 by 3.
     */
    public static Size get(ItemStack stack) {
        if (stack.m_41619_()) {
            return new Size(1, 1);
        }

        // Guns: base size from config, adjusted by attached parts
        CompoundTag tag = stack.m_41783_();
        // The GunId branch returns before the registry lookup, so guns never use ItemSizeConfig or
        // the class sizes.
        if (tag != null && tag.m_128425_("GunId", 8)) {
            String gunId = tag.m_128461_("GunId");

            
            GunSizeConfig.Entry e = GunSizeConfig.get(gunId);
            if (e == null) {
                // A failed type lookup passes an empty type string instead of throwing.
                e = GunSizeConfig.compute(gunId, resolveTaCZType(gunId));
            }
            int width = GunAttachmentSize.effectiveWidth(e.width(), stack);
            int height = GunAttachmentSize.effectiveHeight(e.height(), e.category(), stack);
            return new Size(width, height);
        }

        Item item = stack.m_41720_();
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);

        
        ItemSizeConfig.Size customSize = ItemSizeConfig.getSize(id);
        if (customSize != null) {
            return new Size(customSize.width(), customSize.height());
        }

        
        if (item instanceof ArmorItem) {
            return new Size(2, 2);
        }
        if (item instanceof SwordItem || item instanceof DiggerItem) {
            return new Size(1, 3);
        }
        if (item instanceof BowItem || item instanceof CrossbowItem) {
            return new Size(2, 3);
        }
        if (item instanceof ShieldItem) {
            return new Size(2, 2);
        }

        // Fall back to guessing from the registry path
        String path = id.m_135815_().toLowerCase();
        // These are substring matches. Rifle, sniper and shotgun are checked before pistol and
        // revolver.
        if (path.contains("rifle") || path.contains("sniper") || path.contains("shotgun")) {
            return new Size(4, 2);
        }
        if (path.contains("pistol") || path.contains("revolver")) {
            return new Size(2, 2);
        }
        if (path.contains("backpack") || path.contains("bag")) {
            return new Size(3, 3);
        }

        return new Size(1, 1);
    }

    
    private static AABB hitboxFor(ItemEntity item) {
        CompoundTag tag = item.m_32055_().m_41783_();
        if (tag != null && tag.m_128441_("GunId")) {
            Size size = get(item.m_32055_());
            int longCells = Math.max(size.width(), size.height());
            int shortCells = Math.min(size.width(), size.height());
            // The half-width grows 0.15 per cell of the longer side, clamped to 0.3–1.1, and the
            // height 0.12 per cell of the shorter side, clamped to 0.15–0.35. Example: 4 by 2
            // gives 0.6 and 0.24.
            float half = Math.min(1.1f, Math.max(0.3f, longCells * 0.15f));
            float height = Math.min(0.35f, Math.max(0.15f, shortCells * 0.12f));
            return new AABB(
                    item.m_20185_() - half, item.m_20186_() - 0.05, item.m_20189_() - half,
                    item.m_20185_() + half, item.m_20186_() + height, item.m_20189_() + half);
        }
        // Other drops get a fixed 0.4 by 0.4 base, 0.45 tall, starting at the entity's y.
        return new AABB(
                item.m_20185_() - 0.2, item.m_20186_(), item.m_20189_() - 0.2,
                item.m_20185_() + 0.2, item.m_20186_() + 0.45, item.m_20189_() + 0.2);
    }

    
    /**
     * Catching Throwable turns a bad id or any failure in the TaCZ lookup into an empty string. On
     * success it returns the String.valueOf form of the index type.
     */
    private static String resolveTaCZType(String gunId) {
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(gunId);
            if (rl == null) return "";
            Optional<CommonGunIndex> idx = TimelessAPI.getCommonGunIndex(rl);
            if (!idx.isPresent()) return "";
            return String.valueOf(idx.get().getType());
        } catch (Throwable ignored) {
            return "";
        }
    }
}
