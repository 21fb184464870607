// Stand-in for TaCZ's AttachmentDataUtils: a gun's stats with its installed attachments' modifiers applied.
package com.tacz.guns.util;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;
import com.tacz.guns.resource.pojo.data.attachment.Modifier;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentDataUtils {
    private AttachmentDataUtils() {}

    /** Data of each installed attachment, in AttachmentType order. */
    private static List<AttachmentData> installed(ItemStack gun) {
        List<AttachmentData> out = new ArrayList<>();
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun == null) return out;
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE) continue;
            ResourceLocation id = iGun.getAttachmentId(gun, type);
            if (DefaultAssets.isEmptyAttachmentId(id)) continue;
            TimelessAPI.getCommonAttachmentIndex(id).map(CommonAttachmentIndex::getData).ifPresent(out::add);
        }
        return out;
    }

    /** Chains each attachment's modifier of that name: a Modifier is evaluated, a number multiplies. */
    private static double apply(ItemStack gun, String modifierId, double base) {
        double v = base;
        for (AttachmentData data : installed(gun)) {
            JsonProperty<?> prop = data.getModifier().get(modifierId);
            Object val = prop == null ? null : prop.getValue();
            if (val instanceof Modifier m) v = AttachmentPropertyManager.eval(m, v);
            else if (val instanceof Number n) v *= n.doubleValue();
        }
        return v;
    }

    /** Magazine size: the extended-mag level of the EXTENDED_MAG attachment picks from the gun's list. */
    public static int getAmmoCountWithAttachment(ItemStack gun, GunData gunData) {
        if (gunData == null) return 0;
        int level = 0;
        IGun iGun = IGun.getIGunOrNull(gun);
        if (iGun != null) {
            ResourceLocation id = iGun.getAttachmentId(gun, AttachmentType.EXTENDED_MAG);
            level = TimelessAPI.getCommonAttachmentIndex(id).map(i -> i.getData().getExtendedMagLevel()).orElse(0);
        }
        int[] extended = gunData.getExtendedMagAmmoAmount();
        if (level <= 0 || extended.length == 0) return gunData.getAmmoAmount();
        return extended[Math.min(level, extended.length) - 1];
    }

    public static double getDamageWithAttachment(ItemStack gun, GunData gunData) {
        return apply(gun, "damage", gunData.getBulletData().getDamageAmount());
    }

    public static double getHeadshotMultiplier(ItemStack gun, GunData gunData) {
        return apply(gun, "head_shot", gunData.getBulletData().getHeadShotMultiplier());
    }

    public static double getArmorIgnoreWithAttachment(ItemStack gun, GunData gunData) {
        return apply(gun, "armor_ignore", gunData.getBulletData().getArmorIgnore());
    }

    /** The gun's weight plus every installed attachment's weight. */
    public static double getWightWithAttachment(ItemStack gun, GunData gunData) {
        double w = gunData.getWeight();
        for (AttachmentData data : installed(gun)) w += data.getWeight();
        return w;
    }
}
