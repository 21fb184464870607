/*
 * Works out how much larger a TACZ gun stack's grid footprint gets from its installed attachments.
 * It matches attachment id paths and the gun's GunId tag against keyword lists. Width grows by one
 * for a muzzle id holding a silencer keyword, and by one more for an RPK-like gun with any stock.
 * A one-cell-tall pistol becomes two tall with an extended magazine that is not a drum. Every
 * lookup goes through attachmentId(), so a missing, empty-marker or failing attachment reads as
 * absent and the queries return 0 or false.
 */
package com.pribetor.hdws.gear.attachment;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunAttachmentSize {
    /**
     * Keywords are matched as substrings of the lowercased id path, so the namespace never takes
     * part in a match.
     */
    private static final String[] SILENCER_KEYWORDS = {"silencer", "suppressor", "muzzle_s_"};
    private static final String[] DRUM_MAG_KEYWORDS = {"drum", "casket", "beta_c", "beta-c"};
    private static final String RPK_KEYWORD = "rpk";

    private GunAttachmentSize() {}

    /**
     * Example: base width 4, a muzzle path containing "suppressor" and a GunId of "tacz:rpk74"
     * with a stock gives 4 + 1 + 1 = 6.
     */
    public static int effectiveWidth(int baseWidth, ItemStack stack) {
        return baseWidth + extraWidth(stack);
    }

    /**
     * Only a base height of exactly 1 can change. A "pistol" category with a magazine path like
     * "ext_mag" returns 2, while one containing "drum" keeps 1.
     */
    public static int effectiveHeight(int baseHeight, String category, ItemStack stack) {
        if (baseHeight != 1) return baseHeight;
        if (category != null && category.equalsIgnoreCase("PISTOL") && hasBoxExtendedMagazine(stack)) {
            return 2;
        }
        return baseHeight;
    }

    public static int extraWidth(ItemStack stack) {
        // A stack that fails m_41619_() or whose item is not an IGun adds nothing.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof IGun gun)) return 0;
        int extra = 0;
        if (isSilencerId(attachmentId(gun, stack, AttachmentType.MUZZLE))) extra += 1;
        if (isRpkLike(stack) && hasAttachment(gun, stack, AttachmentType.STOCK)) extra += 1;
        return extra;
    }

    public static boolean hasBoxExtendedMagazine(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof IGun gun)) return false;
        ResourceLocation id = attachmentId(gun, stack, AttachmentType.EXTENDED_MAG);
        // Drum-style ids are excluded, so an extended magazine whose path contains "casket" gives
        // false.
        return id != null && !isDrumMagazineId(id);
    }

    public static boolean hasSilencer(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof IGun gun)) return false;
        return isSilencerId(attachmentId(gun, stack, AttachmentType.MUZZLE));
    }

    public static boolean hasStock(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof IGun gun)) return false;
        return hasAttachment(gun, stack, AttachmentType.STOCK);
    }

    @Nullable
    private static ResourceLocation attachmentId(IGun gun, ItemStack stack, AttachmentType type) {
        // Any Throwable from the gun implementation is treated as no attachment rather than being
        // passed to the caller.
        try {
            ResourceLocation id = gun.getAttachmentId(stack, type);
            if (id == null || DefaultAssets.isEmptyAttachmentId(id)) return null;
            return id;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasAttachment(IGun gun, ItemStack stack, AttachmentType type) {
        return attachmentId(gun, stack, type) != null;
    }

    private static boolean isSilencerId(@Nullable ResourceLocation id) {
        if (id == null) return false;
        String path = id.m_135815_().toLowerCase();
        for (String keyword : SILENCER_KEYWORDS) {
            if (path.contains(keyword)) return true;
        }
        return false;
    }

    private static boolean isDrumMagazineId(@Nullable ResourceLocation id) {
        if (id == null) return false;
        String path = id.m_135815_().toLowerCase();
        for (String keyword : DRUM_MAG_KEYWORDS) {
            if (path.contains(keyword)) return true;
        }
        return false;
    }

    private static boolean isRpkLike(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Reads the gun's own GunId tag, not an attachment, and drops everything up to the first
        // ':'. "tacz:rpk" gives "rpk" and matches, and a stack with no tag gives false.
        if (tag == null || !tag.m_128425_("GunId", 8)) return false;
        String gunId = tag.m_128461_("GunId");
        String path = gunId.contains(":") ? gunId.substring(gunId.indexOf(':') + 1) : gunId;
        return path.toLowerCase().contains(RPK_KEYWORD);
    }
}
