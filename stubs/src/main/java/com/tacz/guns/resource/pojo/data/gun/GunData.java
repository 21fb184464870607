// Stand-in for TaCZ's GunData: a gun's static stats from the shipped index.
package com.tacz.guns.resource.pojo.data.gun;

import com.google.gson.JsonObject;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.IndexJson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class GunData {
    private ResourceLocation ammoId = DefaultAssets.EMPTY_AMMO_ID;
    private int ammoAmount;
    private int[] extendedMagAmmoAmount = new int[0];
    private final Map<FireMode, Integer> roundsPerMinute = new EnumMap<>(FireMode.class);
    private final List<FireMode> fireModeSet = new ArrayList<>();
    private BulletData bulletData = new BulletData(0f, 1, 1f, 0f);
    private GunRecoil recoil;
    private float drawTime;
    private float aimTime;
    private float weight;
    private GunReloadData reloadData;
    private final Set<AttachmentType> allowAttachmentTypes = EnumSet.noneOf(AttachmentType.class);
    private final Set<ResourceLocation> allowAttachments = new LinkedHashSet<>();

    /** "rpm" is either one number for every fire mode or an object by fire-mode name. */
    public static GunData fromJson(JsonObject o) {
        GunData d = new GunData();
        d.ammoId = IndexJson.getId(o, "ammo", DefaultAssets.EMPTY_AMMO_ID);
        d.ammoAmount = IndexJson.getInt(o, "ammo_amount", 0);
        d.extendedMagAmmoAmount = IndexJson.getInts(o, "extended_mag_ammo_amount");
        for (String m : IndexJson.getStrings(o, "fire_mode")) d.fireModeSet.add(FireMode.valueOf(m.toUpperCase(Locale.ROOT)));
        if (o.has("rpm") && o.get("rpm").isJsonPrimitive()) {
            for (FireMode m : d.fireModeSet) d.roundsPerMinute.put(m, o.get("rpm").getAsInt());
        } else {
            IndexJson.getObject(o, "rpm").entrySet().forEach(e ->
                    d.roundsPerMinute.put(FireMode.valueOf(e.getKey().toUpperCase(Locale.ROOT)), e.getValue().getAsInt()));
        }
        d.bulletData = BulletData.fromJson(IndexJson.getObject(o, "bullet"));
        d.recoil = o.has("recoil") ? GunRecoil.fromJson(o.getAsJsonObject("recoil")) : null;
        d.drawTime = IndexJson.getFloat(o, "draw_time", 0f);
        d.aimTime = IndexJson.getFloat(o, "aim_time", 0f);
        d.weight = IndexJson.getFloat(o, "weight", 0f);
        d.reloadData = o.has("reload") ? GunReloadData.fromJson(o.getAsJsonObject("reload")) : null;
        for (String t : IndexJson.getStrings(o, "allow_attachment_types")) {
            d.allowAttachmentTypes.add(AttachmentType.valueOf(t.toUpperCase(Locale.ROOT)));
        }
        for (String a : IndexJson.getStrings(o, "allow_attachments")) d.allowAttachments.add(new ResourceLocation(a));
        return d;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    /** Magazine size by extended-mag level: element 0 is level 1. */
    public int[] getExtendedMagAmmoAmount() {
        return extendedMagAmmoAmount;
    }

    public int getRoundsPerMinute(FireMode mode) {
        return mode == null ? 0 : roundsPerMinute.getOrDefault(mode, 0);
    }

    public List<FireMode> getFireModeSet() {
        return Collections.unmodifiableList(fireModeSet);
    }

    public BulletData getBulletData() {
        return bulletData;
    }

    public GunRecoil getRecoil() {
        return recoil;
    }

    public float getDrawTime() {
        return drawTime;
    }

    public float getAimTime() {
        return aimTime;
    }

    public float getWeight() {
        return weight;
    }

    public GunReloadData getReloadData() {
        return reloadData;
    }

    public Set<AttachmentType> getAllowAttachmentTypes() {
        return Collections.unmodifiableSet(allowAttachmentTypes);
    }

    public Set<ResourceLocation> getAllowAttachments() {
        return Collections.unmodifiableSet(allowAttachments);
    }
}
