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

/**
 * Maps an item to a grid footprint (cells wide × cells tall). Rotation (90°) swaps these.
 *
 * <p>TacZ guns take their base size from {@link GunSizeConfig}; attachment cells are added
 * on top of the width via {@link GunAttachmentSize}.
 */
public class GridItemProperties {

    public record Size(int width, int height) {}

    /**
     * Lookup order is TacZ gun, then the data-driven override, then the built-in item classes,
     * then name heuristics, then 1×1. The first match wins.
     */
    public static Size get(ItemStack stack) {
        if (stack.m_41619_()) return new Size(1, 1);

        // TacZ guns: configured size (computed and stored on first use) plus attachment cells.
        CompoundTag tag = stack.m_41783_();
        // Any stack whose tag has GunId passing this check is sized as a gun, so the item override
        // and class fallbacks never apply to it.
        if (tag != null && tag.m_128425_("GunId", 8)) {
            String gunId = tag.m_128461_("GunId");
            GunSizeConfig.Entry e = GunSizeConfig.get(gunId);
            if (e == null) {
                // The config entry is computed only when missing and then stored, so later calls
                // reuse it.
                e = GunSizeConfig.computeAndStore(gunId, resolveTaCZType(gunId));
            }
            // Attachments change only the width; the height always comes from the config entry.
            return new Size(GunAttachmentSize.effectiveWidth(e.width(), stack), e.height());
        }

        // Data-driven override wins next.
        Item item = stack.m_41720_();
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(item);
        ItemSizeConfig.Size customSize = ItemSizeConfig.getSize(itemId);
        if (customSize != null) {
            return new Size(customSize.width(), customSize.height());
        }

        // Built-in fallbacks.
        if (item instanceof ArmorItem) return new Size(2, 2);
        if (item instanceof SwordItem || item instanceof DiggerItem) return new Size(1, 3);
        if (item instanceof BowItem || item instanceof CrossbowItem) return new Size(2, 3);
        if (item instanceof ShieldItem) return new Size(2, 2);

        // Heuristics for other modded weapons/gear.
        String path = itemId.m_135815_().toLowerCase();
        // These are substring checks in a fixed order, so a path such as "rifle_bag" matches the
        // rifle rule first and gets 4×2, not 3×3.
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

    /**
     * World-space hitbox for a dropped grid item. For guns the box is scaled from the claimed
     * footprint, so long/wide items get a wider, taller click target without inflating the model.
     * Other items get a small fixed box.
     */
    private static AABB hitboxFor(ItemEntity item) {
        CompoundTag tag = item.m_32055_().m_41783_();
        if (tag == null || !tag.m_128441_("GunId")) {
            return new AABB(item.m_20185_() - 0.2, item.m_20186_(), item.m_20189_() - 0.2,
                    item.m_20185_() + 0.2, item.m_20186_() + 0.45, item.m_20189_() + 0.2);
        }
        Size size = get(item.m_32055_());
        int longCells  = Math.max(size.width(), size.height());
        int shortCells = Math.min(size.width(), size.height());
        float half   = Math.min(1.10f, Math.max(0.30f, longCells * 0.15f)); // half-extent along X and Z
        float height = Math.min(0.35f, Math.max(0.15f, shortCells * 0.12f)); // tray thickness
        return new AABB(
                item.m_20185_() - half, item.m_20186_() - 0.05, item.m_20189_() - half,
                item.m_20185_() + half, item.m_20186_() + height, item.m_20189_() + half
        );
    }

    /** Reverse-lookup the TacZ gun type for a modded gun so we can auto-classify it. */
    private static String resolveTaCZType(String gunId) {
        // Any failure, including an unparsable id or an unknown gun, yields "" instead of throwing
        // into the size lookup.
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(gunId);
            if (rl == null) return "";
            Optional<CommonGunIndex> idx = TimelessAPI.getCommonGunIndex(rl);
            if (idx.isEmpty()) return "";
            return String.valueOf(idx.get().getType());
        } catch (Throwable t) {
            return "";
        }
    }
}
