package com.pribetor.hdws.client.gear.screen.stats;

import com.pribetor.hdws.client.gear.screen.render.GearItemRenderer;
import com.pribetor.hdws.gear.GunSizeConfig;
import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;
import com.tacz.guns.resource.pojo.data.attachment.Modifier;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.GunRecoil;
import com.tacz.guns.resource.pojo.data.gun.GunRecoilKeyFrame;
import com.tacz.guns.resource.pojo.data.gun.GunReloadData;
import com.tacz.guns.util.AttachmentDataUtils;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Stats card for a gun: a title line with an optional category label, a block of
 * shot and handling stats, then an ammo block. Values are resolved through TaCZ's
 * API with the gun's installed attachments applied, and cached per gun id and NBT.
 */
public final class GunStatsPanel {
    public static final int WIDTH = 154;
    /** Internal padding from the panel's inner edge. */
    private static final int PAD_X = 9;
    private static final int PAD_Y = 7;
    private static final int ROW_H = 10;
    /** Height of the bar drawn under a row that has one. */
    private static final int BAR_H = 3;
    private static final int BAR_GAP = 5;
    private static final int SECTION_TITLE_H = 13;
    private static final int SECTION_GAP = 3;
    private static final int HEADER_H = 10;
    /** RPM at which the fire-rate bar is full; higher values clamp the bar (the number keeps going). */
    private static final float RPM_BAR_MAX = 1200f;
    /** Recoil value at which a recoil bar is full. */
    private static final float RECOIL_BAR_MAX = 5f;

    private static final int COL_TITLE = 0xFFF0F0F0;
    private static final int COL_SECTION = 0xFFE5C07B;
    private static final int COL_LABEL = 0xFF9A9A9A;
    private static final int COL_VALUE = 0xFFE0E0E0; // stat values (muted grey, not white)
    private static final int COL_GREEN = 0xFF7FD98A;
    private static final int COL_BLUE = 0xFF00AAFF;
    private static final int COL_TRACK = 0xFF303030;
    private static final int COL_LINE = 0xFF333333;

    /**
     * Public colours for callers outside this class; C_BAD has no private counterpart here.
     */
    public static final int C_VALUE = 0xFFE0E0E0;
    public static final int C_GOOD = 0xFF7FD98A;
    public static final int C_BAD = 0xFFD96A6A;
    public static final int C_EQUAL = 0xFF00AAFF;

    /** Per-(gun, nbt) cache so the index lookups don't run every frame. */
    private static final Map<String, Stats> CACHE = new LinkedHashMap<String, Stats>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Stats> eldest) {
            // Keeps at most 16 built panels; the 17th insert drops the oldest.
            return size() > 16;
        }
    };

    private GunStatsPanel() {}

    public static boolean isGun(@Nullable ItemStack stack) {
        // Null, empty or non-IGun stacks are not guns.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof IGun;
    }

    public record Stats(String title, String typeLabel, List<Section> sections) {}

    public record Section(String title, List<Row> rows) {}

    @Nullable
    public static Stats collect(ItemStack gun) {
        if (!isGun(gun)) return null;
        IGun iGun = (IGun) gun.m_41720_();
        ResourceLocation gunId = gunId(gun);
        CompoundTag nbt = gun.m_41783_();
        // The key changes whenever the tag's hash does, such as after firing or reloading, so a
        // changed gun gets a fresh build. A stack without a tag uses 0.
        String key = gunId + "#" + (nbt == null ? 0 : nbt.hashCode());
        Stats cached = CACHE.get(key);
        if (cached != null) return cached;
        Stats built = null;
        // Any failure while building yields null, and nulls are never cached, so a failing gun is
        // rebuilt on every call.
        try { built = build(gun, iGun, gunId); } catch (Throwable t) { built = null; }
        if (built != null) CACHE.put(key, built);
        return built;
    }

    /** Exact rendered height for a given stats, so the caller can centre/clamp the panel. */
    public static int height(Stats s) {
        // Must stay in step with the vertical advances in render; changing a spacing in one needs
        // the same change in the other.
        int h = PAD_Y * 2 + HEADER_H + 5;
        for (Section sec : s.sections()) {
            h += SECTION_TITLE_H;
            // Same bar test as render: only rows with bar >= 0 reserve BAR_GAP + BAR_H.
            for (Row r : sec.rows()) h += ROW_H + (r.bar() >= 0 ? BAR_GAP + BAR_H : 0);
            h += SECTION_GAP;
        }
        return h;
    }

    /** Draws the panel at (x, y). */
    public static void render(GuiGraphics g, Font font, Stats s, int x, int y) {
        int lx = x + PAD_X;
        int rx = x + WIDTH - PAD_X;
        int cy = y + PAD_Y;

        // Title with an optional right-aligned short type label — single line, no subtitle.
        g.m_280056_(font, fit(font, s.title(), WIDTH - PAD_X * 2), lx, cy, COL_TITLE, false);
        if (!s.typeLabel().isEmpty()) {
            g.m_280056_(font, s.typeLabel(), rx - font.m_92895_(s.typeLabel()), cy, COL_SECTION, false);
        }
        cy += HEADER_H + 1;
        g.m_280509_(lx, cy, rx, cy + 1, COL_LINE); // thin rule
        cy += 4;

        for (Section sec : s.sections()) {
            g.m_280056_(font, sec.title(), lx, cy, COL_SECTION, false);
            cy += SECTION_TITLE_H;
            for (Row r : sec.rows()) {
                // Label on the left, value right-aligned on the same line and shortened to fit beside it.
                g.m_280056_(font, r.label(), lx, cy, COL_LABEL, false);
                // Room for the value is the inner width minus the label and a 6 px gap. A label
                // wider than the row makes this <= 0, and fit then leaves the value unshortened.
                String v = fit(font, r.value(), rx - lx - font.m_92895_(r.label()) - 6);
                g.m_280056_(font, v, rx - font.m_92895_(v), cy, r.color(), false);
                cy += ROW_H;
                if (r.bar() >= 0) {
                    int bw = WIDTH - PAD_X * 2;
                    g.m_280509_(lx, cy, lx + bw, cy + BAR_H, COL_TRACK); // track
                    // The track is drawn first and the fill over it. The fill is clamped to 0..1,
                    // so 1500 rpm (1.25 of RPM_BAR_MAX) draws a full bar.
                    g.m_280509_(lx, cy, lx + (int) (bw * Mth.m_14036_(r.bar(), 0, 1)), cy + BAR_H, r.barColor());
                    cy += BAR_H + BAR_GAP;
                }
            }
            cy += SECTION_GAP;
        }
    }

    // ------------------------------------------------------------------ build

    @Nullable
    private static Stats build(ItemStack stack, IGun iGun, ResourceLocation gunId) {
        Optional<ClientGunIndex> oIdx = TimelessAPI.getClientGunIndex(gunId);
        GunData data = oIdx.map(ClientGunIndex::getGunData).orElse(null);

        String title = stack.m_41786_().getString();
        String type = "";
        if (oIdx.isPresent()) {
            String base = oIdx.get().getName();
            String locLabel = Component.m_237115_(base).getString();
            // The name key is used only when a translation exists, because an untranslated key
            // resolves to itself; otherwise the stack's display name stays.
            if (!locLabel.equals(base)) title = locLabel;
            // The configured category wins over the index type; the label shows only when
            // "gui.hdws.cat.<category>" has a translation.
            String fromWeapons = GunSizeConfig.getCategory(gunId.toString());
            String catKey = "gui.hdws.cat."
                    + (fromWeapons != null ? fromWeapons : String.valueOf(oIdx.get().getType()))
                      .toLowerCase(java.util.Locale.ROOT);
            String cat = tr(catKey);
            if (!cat.equals(catKey)) type = cat;
        }

        List<Section> sections = new ArrayList<>();
        if (data != null) {
            // Every number resolved through TaCZ's own API against the stack, attachments included.
            List<Row> stats = new ArrayList<>();

            double dmg = AttachmentDataUtils.getDamageWithAttachment(stack, data);
            // At least one pellet, so the compare value is never scaled by zero. For example 4.0
            // damage with 8 pellets shows "4.0 ×8" and compares as 32.
            int pellets = Math.max(1, data.getBulletData().getBulletAmount());
            if (dmg > 0) {
                String v = fmt(dmg, 1) + (pellets > 1 ? " ×" + pellets : "");
                stats.add(Row.numeric(Metric.DAMAGE, tr("gui.hdws.gun_stats.damage"), v, COL_VALUE, dmg * pellets));
            }
            double head = AttachmentDataUtils.getHeadshotMultiplier(stack, data);
            if (head > 0) stats.add(Row.numeric(Metric.HEADSHOT, tr("gui.hdws.gun_stats.headshot"), "×" + fmt(head, 1), COL_VALUE, head));
            double armor = AttachmentDataUtils.getArmorIgnoreWithAttachment(stack, data);
            // Fraction shown as a percent: 0.35 becomes "35%".
            if (armor > 0) stats.add(Row.numeric(Metric.ARMOR_PEN, tr("gui.hdws.gun_stats.armor_pen"), Math.round(armor * 100) + "%", COL_VALUE, armor));
            // RPM for the current fire mode, with the attachments' "rpm" modifiers on top.
            int rpmBase = data.getRoundsPerMinute(iGun.getFireMode(stack));
            if (rpmBase > 0) {
                int rpm = Math.round(applyScalarMods(stack, iGun, data, "rpm", rpmBase));
                // Bar is rpm / 1200: 600 rpm fills half.
                stats.add(Row.numericBar(Metric.RPM, tr("gui.hdws.gun_stats.rpm"), String.valueOf(rpm), COL_VALUE, rpm / RPM_BAR_MAX, COL_BLUE, rpm));
            }

            GunRecoil recoil = data.getRecoil();
            if (recoil != null) {
                // Only the first keyframe counts; a range of -0.4 to 0.9 gives 0.9.
                float vert = maxRecoil(recoil.getPitch());
                float horiz = maxRecoil(recoil.getYaw());
                float[] rmod = applyRecoilMods(stack, iGun, data, vert, horiz); // "recoil" modifiers
                // NaN, infinite or negative results after modifiers are left out rather than
                // shown.
                if (Float.isFinite(rmod[0]) && rmod[0] >= 0f)
                    stats.add(Row.numericBar(Metric.RECOIL_V, tr("gui.hdws.gun_stats.recoil_v"), fmt(rmod[0], 2), COL_VALUE, rmod[0] / RECOIL_BAR_MAX, COL_BLUE, rmod[0]));
                if (Float.isFinite(rmod[1]) && rmod[1] >= 0f)
                    stats.add(Row.numericBar(Metric.RECOIL_H, tr("gui.hdws.gun_stats.recoil_h"), fmt(rmod[1], 2), COL_VALUE, rmod[1] / RECOIL_BAR_MAX, COL_BLUE, rmod[1]));
            }

            float draw = applyScalarMods(stack, iGun, data, "draw", data.getDrawTime());
            if (draw > 0) stats.add(Row.numeric(Metric.DRAW, tr("gui.hdws.gun_stats.draw"), tr("gui.hdws.gun_stats.seconds", fmt(draw, 2)), COL_VALUE, draw));
            float ads = applyScalarMods(stack, iGun, data, "ads", data.getAimTime());
            if (ads > 0) stats.add(Row.numeric(Metric.ADS, tr("gui.hdws.gun_stats.ads"), tr("gui.hdws.gun_stats.seconds", fmt(ads, 2)), COL_VALUE, ads));

            // Reloads: the empty and tactical times from the feed data. Skipped for INVENTORY
            // reloads; the tactical time is only shown when it differs from the empty time.
            try {
                GunReloadData rl = data.getReloadData();
                // The reload type is compared by its enum name.
                if (rl != null && !"INVENTORY".equals(rl.getType().name())) {
                    float empty = rl.getFeed().getEmptyTime();
                    float tact = rl.getFeed().getTacticalTime();
                    if (empty > 0)
                        stats.add(Row.numeric(Metric.RELOAD, tr("gui.hdws.gun_stats.reload"), tr("gui.hdws.gun_stats.seconds", fmt(empty, 2)), COL_VALUE, empty));
                    // The tactical time is hidden when it is within 0.01 s of the empty time.
                    if (tact > 0 && Math.abs(tact - empty) > 0.01f)
                        stats.add(Row.numeric(Metric.RELOAD_TACTICAL, tr("gui.hdws.gun_stats.reload_tactical"), tr("gui.hdws.gun_stats.seconds", fmt(tact, 2)), COL_LABEL, tact));
                }
            } catch (Throwable t) { /* missing reload data — skip */ }

            double weight = AttachmentDataUtils.getWightWithAttachment(stack, data);
            if (weight > 0) stats.add(Row.numeric(Metric.WEIGHT, tr("gui.hdws.gun_stats.weight"), tr("gui.hdws.gun_stats.kg", fmt(weight, 2)), COL_VALUE, weight));

            FireMode fm = iGun.getFireMode(stack);
            if (fm != null) {
                String fmRaw = fm.name().toLowerCase(java.util.Locale.ROOT);
                // A plain row carries no metric, so the fire mode never takes part in comparisons.
                stats.add(Row.plain(tr("gui.hdws.gun_stats.fire_mode"), tr("gui.hdws.fire_mode." + fmRaw), COL_GREEN));
            }
            // The stats section is added only when it has rows, but the ammo section below is
            // always added, so Stats always has at least one section.
            if (!stats.isEmpty()) sections.add(new Section(tr("gui.hdws.gun_stats.section.stats"), stats));
        }

        // ---- Ammo: rounds loaded against the attachment-adjusted capacity, chamber, caliber and reserve.
        List<Row> ammo = new ArrayList<>();
        int ammoCap = (data == null) ? 0 : AttachmentDataUtils.getAmmoCountWithAttachment(stack, data);
        int cur = iGun.getCurrentAmmoCount(stack);
        if (ammoCap > 0) {
            // The bar is loaded / capacity (12 / 30 gives 0.4), but the compare value is the
            // capacity, not the loaded count.
            ammo.add(Row.numericBar(Metric.MAGAZINE, tr("gui.hdws.gun_stats.magazine"), cur + " / " + ammoCap, COL_VALUE, cur / (float) ammoCap, COL_GREEN, ammoCap));
        } else {
            // Without a known capacity this row has no metric and no bar.
            ammo.add(Row.plain(tr("gui.hdws.gun_stats.magazine"), String.valueOf(cur), COL_VALUE)); // capacity unknown — just show rounds loaded
        }
        // The chambered round is listed apart from the magazine count.
        if (iGun.hasBulletInBarrel(stack)) ammo.add(Row.plain(tr("gui.hdws.gun_stats.bullet_in_barrel"), "+1", COL_GREEN));
        if (data != null && data.getAmmoId() != null) {
            ammo.add(Row.plain(tr("gui.hdws.gun_stats.caliber"), GearItemRenderer.prettyCaliber(data.getAmmoId()), COL_VALUE));
        }
        // Reserve is shown only when the gun uses dummy ammo and has a maximum for it.
        if (iGun.useDummyAmmo(stack) && iGun.hasMaxDummyAmmo(stack)) {
            ammo.add(Row.plain(tr("gui.hdws.gun_stats.reserve"),
                    iGun.getDummyAmmoAmount(stack) + " / " + iGun.getMaxDummyAmmoAmount(stack), COL_VALUE));
        }
        sections.add(new Section(tr("gui.hdws.gun_stats.section.ammo"), ammo));

        return new Stats(title, type, sections);
    }

    // ------------------------------------------------------------ gun helpers

    /** The given modifier property of every attachment installed on the gun that has one. */
    private static List<JsonProperty<?>> modifierProps(ItemStack stack, IGun iGun, @Nullable GunData data, String modifierId) {
        List<JsonProperty<?>> out = new ArrayList<>();
        if (data == null) return out;
        // Slots are visited in AttachmentType declaration order, which is the order their
        // modifiers are applied.
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE || !iGun.allowAttachmentType(stack, type)) continue;
            ResourceLocation attId = iGun.getAttachmentId(stack, type);
            // Empty slots carry no modifiers.
            if (DefaultAssets.isEmptyAttachmentId(attId)) continue;
            AttachmentData att = TimelessAPI.getClientAttachmentIndex(attId).map(ClientAttachmentIndex::getData).orElse(null);
            JsonProperty<?> prop = att == null ? null : (JsonProperty<?>) att.getModifier().get(modifierId);
            if (prop != null) out.add(prop);
        }
        return out;
    }

    /** Applies each attachment's scalar modifier in turn: a {@link Modifier} is evaluated, a plain number multiplies. */
    private static float applyScalarMods(ItemStack stack, IGun iGun, GunData data, String modifierId, float base) {
        float v = base;
        for (JsonProperty<?> prop : modifierProps(stack, iGun, data, modifierId)) {
            Object val = prop.getValue();
            try {
                // Modifiers chain: each one takes the previous result as input, so attachment
                // order changes the outcome when different kinds of modifier mix.
                if (val instanceof Modifier m) {
                    v = (float) AttachmentPropertyManager.eval(m, v);
                } else if (val instanceof Number n) {
                    // A bare number is a factor; for example 600 rpm with 1.1 becomes 660.
                    v *= n.floatValue();
                }
            } catch (Throwable t) { /* unreadable modifier — skip */ }
        }
        return v;
    }

    /** Applies each attachment's "recoil" modifier pair: left to the vertical axis, right to the horizontal one. */
    private static float[] applyRecoilMods(ItemStack stack, IGun iGun, GunData data, float vert, float horiz) {
        float[] out = {vert, horiz};
        for (JsonProperty<?> prop : modifierProps(stack, iGun, data, "recoil")) {
            Object val = prop.getValue();
            try {
                // Only a pair holding a Modifier on both sides counts; any other shape is ignored.
                if (val instanceof Pair<?, ?> pair && pair.left() instanceof Modifier mVert
                        && pair.right() instanceof Modifier mHoriz) {
                    out[0] = (float) AttachmentPropertyManager.eval(mVert, out[0]);
                    out[1] = (float) AttachmentPropertyManager.eval(mHoriz, out[1]);
                }
            } catch (Throwable t) { /* unreadable modifier — skip */ }
        }
        return out;
    }

    /** Largest absolute value of the first recoil keyframe's range; 0 when there is none. */
    private static float maxRecoil(@Nullable GunRecoilKeyFrame[] frames) {
        if (frames == null || frames.length == 0) return 0f;
        float[] v = frames[0].getValue();
        // Needs a lower and upper value; anything shorter counts as no recoil.
        if (v == null || v.length < 2) return 0f;
        return Math.max(Math.abs(v[0]), Math.abs(v[1]));
    }

    /** The gun id from the stack's "GunId" tag, falling back to the item's own id. */
    private static ResourceLocation gunId(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();
        // Only a string-typed GunId tag is read.
        String raw = nbt != null && nbt.m_128425_("GunId", 8) ? nbt.m_128461_("GunId") : "";
        ResourceLocation parsed = raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
        // When parsing yields null, the gun id reported by the item is used.
        return parsed != null ? parsed : ((IGun) stack.m_41720_()).getGunId(stack);
    }

    private static String tr(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** Shortens the text with an ellipsis until it fits the given width. */
    private static String fit(Font font, String text, int maxWidth) {
        // A width of 0 or less means no limit is applied.
        if (maxWidth <= 0 || font.m_92895_(text) <= maxWidth) return text;
        String result = text;
        // Drops one character at a time but always keeps at least one before the ellipsis.
        while (result.length() > 1 && font.m_92895_(result + "\u2026") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result.trim() + "\u2026";
    }

    private static String fmt(double v, int digits) {
        // Locale.ROOT keeps a dot as the decimal separator in every client locale; fmt(4, 1) gives
        // "4.0".
        return String.format(Locale.ROOT, "%." + digits + "f", v);
    }

    /** Whether a higher value is better, the decimals shown, and whether the row's bar takes part in comparisons. */
    public enum Metric {
        DAMAGE(true, 1, false),
        HEADSHOT(true, 1, false),
        ARMOR_PEN(true, 2, false),
        RPM(true, 0, true),         // rpm axis
        RECOIL_V(false, 2, true),   // recoil axis
        RECOIL_H(false, 2, true),
        DRAW(false, 2, false),
        ADS(false, 2, false),
        RELOAD(false, 2, false),
        RELOAD_TACTICAL(false, 2, false),
        WEIGHT(false, 2, false),
        MAGAZINE(true, 0, false);

        public final boolean higherIsBetter;
        public final int decimals;
        public final boolean compareBar;

        Metric(boolean higherIsBetter, int decimals, boolean compareBar) {
            this.higherIsBetter = higherIsBetter;
            this.decimals = decimals;
            this.compareBar = compareBar;
        }
    }

    /** One label/value line; {@code bar < 0} means no bar, and rows without a metric carry NaN as their number. */
    public record Row(String label, String value, int color, float bar, int barColor, @Nullable Metric metric, double numericValue) {

        public Row(String label, String value, int color, float bar, int barColor) {
            // Rows built without a metric carry NaN as their number.
            this(label, value, color, bar, barColor, null, Double.NaN);
        }

        static Row plain(String label, String value, int color) {
            // A bar of -1 means the row draws no bar and reserves no bar height.
            return new Row(label, value, color, -1f, 0);
        }

        static Row bar(String label, String value, int color, float frac, int barColor) {
            return new Row(label, value, color, frac, barColor);
        }

        public static Row numeric(Metric metric, String label, String value, int color, double numericValue) {
            return new Row(label, value, color, -1f, 0, metric, numericValue);
        }

        /** Same as {@link #numeric} but with a bar filled to {@code barFrac}. */
        public static Row numericBar(Metric metric, String label, String value, int color, float barFrac, int barColor, double numericValue) {
            return new Row(label, value, color, barFrac, barColor, metric, numericValue);
        }
    }
}
