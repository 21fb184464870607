/*
 * Builds a read-only stats summary for a TACZ gun attachment stack and hands it back in the same
 * Stats/Section/Row shape the gun panel uses. `collect` checks the stack, derives a cache key and
 * calls `build` only when the key changes. `build` reads the client attachment index and its data,
 * then makes an "effects" section of percentage rows from modifiers and a "general" section for
 * zoom, weight and magazine level. The last key and result are kept in static fields, so
 * consecutive calls for the same stack reuse one object.
 */
package com.pribetor.hdws.client.gear.screen.stats;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.modifier.JsonProperty;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;
import com.tacz.guns.resource.pojo.data.attachment.Modifier;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stats panel for TACZ gun attachments: their modifiers shown as percentages,
 * the scope zoom level, etc.
 */
public final class AttachmentStatsPanel {

    /**
     * Row colours in ARGB: neutral values, improvements and drawbacks.
     */
    private static final int COL_VALUE = 0xFFE0E0E0;
    private static final int COL_GOOD = 0xFF7FD98A;
    private static final int COL_BAD = 0xFFD96A6A;

    /**
     * Single-entry cache holding only the most recent stack's key and result; a null result is
     * cached as well.
     */
    private static String cacheKey = null;
    @Nullable private static GunStatsPanel.Stats cache = null;

    private AttachmentStatsPanel() {}

    /**
     * Null, empty and non-attachment stacks all give false, so `collect` can be called with
     * anything.
     */
    public static boolean isAttachment(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty() && IAttachment.getIAttachmentOrNull(stack) != null;
    }

    @Nullable
    public static GunStatsPanel.Stats collect(ItemStack stack) {
        if (!isAttachment(stack)) return null;
        IAttachment att = IAttachment.getIAttachmentOrNull(stack);
        if (att == null) return null;
        ResourceLocation id = att.getAttachmentId(stack);
        int zoom = att.getZoomNumber(stack);
        CompoundTag tag = stack.getTag();
        // The key changes when the id, type, zoom number or NBT hash changes; an absent tag hashes
        // as 0.
        String key = id + "#" + att.getType(stack) + "#" + zoom + "#" + (tag == null ? 0 : tag.hashCode());
        // A cached null is not returned here, because `cache != null` is required, so a stack
        // whose build gave null is rebuilt on each call.
        if (cache != null && key.equals(cacheKey)) return cache;
        GunStatsPanel.Stats stats = null;
        // Any failure while building leaves `stats` null, and that null is still stored under the
        // key.
        try {
            stats = build(stack, att, id);
        } catch (Throwable ignored) {}
        cacheKey = key;
        cache = stats;
        return stats;
    }

    @Nullable
    private static GunStatsPanel.Stats build(ItemStack stack, IAttachment att, ResourceLocation id) {
        // Without a client index there is no data, no localized name and no zoom, so only the
        // hover name and a type label can be used.
        Optional<ClientAttachmentIndex> idx = TimelessAPI.getClientAttachmentIndex(id);
        AttachmentData data = idx.map(ClientAttachmentIndex::getData).orElse(null);

        String title = stack.getHoverName().getString();
        if (idx.isPresent()) {
            String nameKey = idx.get().getName();
            // `Component.translatable(...).getString()` returns the key itself when no translation
            // exists, so the title is replaced only by a real translation.
            String loc = Component.translatable(nameKey).getString();
            if (!loc.equals(nameKey)) title = loc;
        }

        AttachmentType type = att.getType(stack);
        String typeKey = "gui.hdws.att_type." + type.name().toLowerCase(Locale.ROOT);
        String typeLabel = tr(typeKey);
        // When the type has no translation, an empty label is shown instead of the raw key.
        if (typeLabel.equals(typeKey)) typeLabel = "";

        List<GunStatsPanel.Section> sections = new ArrayList<>();

        if (data != null && !data.getModifier().isEmpty()) {
            List<GunStatsPanel.Row> rows = new ArrayList<>();
            // Row order follows the call order. The boolean says whether a larger multiplier
            // helps, so ADS time and spread count as better when lower.
            addPct(rows, data, "damage", "gui.hdws.gun_stats.damage", true);
            addPct(rows, data, "head_shot", "gui.hdws.gun_stats.headshot", true);
            addPct(rows, data, "armor_ignore", "gui.hdws.gun_stats.armor_pen", true);
            addPct(rows, data, "rpm", "gui.hdws.gun_stats.rpm", true);
            addPct(rows, data, "ads", "gui.hdws.gun_stats.ads", false);
            addPct(rows, data, "inaccuracy", "gui.hdws.gun_stats.spread", false);
            addRecoil(rows, data);
            if (!rows.isEmpty()) {
                sections.add(new GunStatsPanel.Section(tr("gui.hdws.att_stats.section.effects"), rows));
            }
        }

        List<GunStatsPanel.Row> gen = new ArrayList<>();
        if (idx.isPresent()) {
            float[] zooms = idx.get().getZoom();
            int zi = att.getZoomNumber(stack);
            if (zooms != null && zooms.length > 0) {
                // The zoom number is clamped into the array. For example, zoom number 3 with two
                // zoom levels uses index 1, and -1 uses index 0.
                float z = zooms[Math.min(Math.max(zi, 0), zooms.length - 1)];
                // Values below 1 are not shown as a zoom row.
                if (z >= 1f) {
                    gen.add(GunStatsPanel.Row.plain(tr("gui.hdws.att_stats.zoom"), "×" + fmt(z, 1), COL_VALUE));
                }
            }
        }

	   if (data != null) {
		// Only positive weight and magazine level produce rows; zero or negative values are left
		// out.
		if (data.getWeight() > 0) {
		    gen.add(GunStatsPanel.Row.plain(tr("gui.hdws.gun_stats.weight"),
			    "+" + tr("gui.hdws.gun_stats.kg", fmt(data.getWeight(), 2)), COL_VALUE));
		}
		if (data.getExtendedMagLevel() > 0) {
		    gen.add(GunStatsPanel.Row.plain(tr("gui.hdws.att_stats.mag_level"),
			    "+" + data.getExtendedMagLevel(), COL_VALUE));
		}
	   }

        if (!gen.isEmpty()) {
            sections.add(new GunStatsPanel.Section(tr("gui.hdws.att_stats.section.general"), gen));
        }

        // An attachment with no visible rows gives null rather than a panel with only a title.
        return sections.isEmpty() ? null : new GunStatsPanel.Stats(title, typeLabel, sections);
    }

    /** Adds a "±N%" row for a single-multiplier TACZ modifier. */
    private static void addPct(List<GunStatsPanel.Row> rows, AttachmentData data, String modifierId,
                               String labelKey, boolean betterWhenHigher) {
        // An absent modifier adds nothing; otherwise the value is treated as a multiplier of a
        // base of 1.0.
        Object val = modifierValue(data, modifierId);
        if (val == null) return;
        double factor = evalValue(val, 1.0);
        // The value is measured in tenths of a percent so that changes under 0.5% are hidden. For
        // example, factor 1.004 gives 4 and no row, while 0.85 gives -150.
        int pct = (int) Math.round((factor - 1.0) * 1000.0);  // tenths of a percent
        if (Math.abs(pct) < 5) return;                        // hide ≈0%
        // The displayed percentage is whole percent, so 0.85 becomes "-15%". Because anything
        // within 0.5% was already dropped, it is never shown as 0%.
        int pctRounded = (int) Math.round((factor - 1.0) * 100.0);
        // With factor 0.85 and betterWhenHigher false (spread), the row is coloured good.
        boolean good = (factor > 1.0) ? betterWhenHigher : !betterWhenHigher;
        rows.add(GunStatsPanel.Row.plain(tr(labelKey), (pctRounded > 0 ? "+" : "") + pctRounded + "%",
                good ? COL_GOOD : COL_BAD));
    }

    /** Splits the recoil modifier into pitch (vertical) and yaw (horizontal) rows. */
    private static void addRecoil(List<GunStatsPanel.Row> rows, AttachmentData data) {
        Object val = modifierValue(data, "recoil");
        // Recoil is expected as a pair of pitch and yaw values; any other value type adds no rows.
        if (!(val instanceof Pair<?, ?> pair)) return;
        float pitch = evalSide(pair.left());
        float yaw = evalSide(pair.right());
        addPctRow(rows, pitch, "gui.hdws.gun_stats.recoil_v");
        addPctRow(rows, yaw, "gui.hdws.gun_stats.recoil_h");
    }

    private static void addPctRow(List<GunStatsPanel.Row> rows, float factor, String labelKey) {
        // Uses the same 0.5% threshold and whole-percent rounding as `addPct`. For example, a
        // pitch factor of 0.7 gives "-30%" in the good colour.
        int pct = (int) Math.round((factor - 1.0) * 1000.0);
        if (Math.abs(pct) < 5) return;
        int rounded = (int) Math.round((factor - 1.0) * 100.0);
        // Lower recoil is good.
        rows.add(GunStatsPanel.Row.plain(tr(labelKey), (rounded > 0 ? "+" : "") + rounded + "%",
                rounded > 0 ? COL_BAD : COL_GOOD));
    }

    @Nullable
    private static Object modifierValue(AttachmentData data, String modifierId) {
        // Looks the id up in the attachment's modifier map and unwraps the property value, or
        // returns null when there is no entry.
        JsonProperty<?> prop = data.getModifier().get(modifierId);
        return prop == null ? null : prop.getValue();
    }

    /** A value is either a raw multiplier or a Modifier. */
    private static double evalValue(Object val, double base) {
        // A Modifier is evaluated against the base, and a plain number multiplies it. Any other
        // type returns the base unchanged, which `addPct` then hides as 0%.
        if (val instanceof Modifier m) return AttachmentPropertyManager.eval(m, base);
        if (val instanceof Number n) return base * n.doubleValue();
        return base;
    }

    private static float evalSide(Object side) {
        // Only Modifier sides are evaluated; anything else counts as an unchanged factor of 1.
        if (side instanceof Modifier m) return (float) AttachmentPropertyManager.eval(m, 1.0);
        return 1.0f;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private static String fmt(double v, int digits) {
        // Uses `Locale.ROOT` so the decimal separator is always a dot, for example `fmt(1.5, 2)`
        // gives "1.50".
        return String.format(Locale.ROOT, "%." + digits + "f", v);
    }
}
