package com.pribetor.hdws.gear.attachment;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Extra width for the gun GEAR. Reports how many extra cells a gun's
 * silencer (+1) and stock (+1, RPK-family rifles only) add.
 */
public final class GunAttachmentSize {
    private GunAttachmentSize() {}

    /** Muzzle-id path substrings that count as a silencer. */
    private static final String[] SILENCER_KEYWORDS =
            {"silencer", "suppressor", "muzzle_s_"};

    /** Only guns whose id path contains this get the stock width (RPK family). */
    private static final String RPK_KEYWORD = "rpk";

    /** Final placed width: the base width plus the silencer/stock overhang. */
    public static int effectiveWidth(int baseWidth, ItemStack stack) {
        // Example: a base width of 4 on a silenced RPK-family rifle with a stock gives 6.
        return baseWidth + extraWidth(stack);
    }

    /** Silencer (+1) and, on an RPK-family rifle, stock (+1). */
    public static int extraWidth(ItemStack stack) {
        // Empty stacks and non-guns add no width.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof IGun gun)) return 0;
        int extra = 0;
        if (isSilencerId(attachmentId(gun, stack, AttachmentType.MUZZLE))) extra++;
        // The stock counts only on RPK-family guns. Other guns with a stock get no extra width
        // here, although hasStock still reports true for them.
        if (isRpkLike(stack) && hasAttachment(gun, stack, AttachmentType.STOCK)) extra++;
        return extra;
    }

    public static boolean hasSilencer(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof IGun gun
                && isSilencerId(attachmentId(gun, stack, AttachmentType.MUZZLE));
    }

    /**
     * Unlike extraWidth, this does not apply the RPK filter.
     */
    public static boolean hasStock(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof IGun gun
                && hasAttachment(gun, stack, AttachmentType.STOCK);
    }

    @Nullable
    private static ResourceLocation attachmentId(IGun gun, ItemStack stack, AttachmentType type) {
        // Any exception or error from the gun API is read as "no attachment", so the width falls
        // back to the base width.
        try {
            ResourceLocation id = gun.getAttachmentId(stack, type);
            // The API's empty attachment id is reported as null, so hasAttachment is true only for
            // a real attachment.
            if (id != null && DefaultAssets.isEmptyAttachmentId(id)) return null;
            return id;
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean hasAttachment(IGun gun, ItemStack stack, AttachmentType type) {
        return attachmentId(gun, stack, type) != null;
    }

    private static boolean isSilencerId(@Nullable ResourceLocation id) {
        if (id == null) return false;
        // Only the path is matched, not the namespace, and case is ignored. Any id whose path
        // contains "muzzle_s_" counts as a silencer.
        String path = id.m_135815_().toLowerCase();
        for (String kw : SILENCER_KEYWORDS) if (path.contains(kw)) return true;
        return false;
    }

    private static boolean isRpkLike(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 8 = string tag type
        if (tag == null || !tag.m_128425_("GunId", 8)) return false;
        String gunId = tag.m_128461_("GunId");
        // The namespace is stripped before matching, so "tacz:rpk74" matches but a namespace
        // containing "rpk" alone does not.
        String path = gunId.contains(":") ? gunId.substring(gunId.indexOf(':') + 1) : gunId;
        return path.toLowerCase().contains(RPK_KEYWORD);
    }
}
