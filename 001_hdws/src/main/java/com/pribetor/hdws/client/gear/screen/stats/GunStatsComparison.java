/*
 * Compares a hovered gun's stats against the gun the player holds. `referenceSlot` and `reference`
 * pick which equipped weapon is the baseline, possibly replaced by a matching gun on the cursor.
 * `compare` gathers the reference's numeric metric values and recolours each matching row of the
 * hovered stats through `compareRow`. Rows without a metric, or whose metric the reference lacks,
 * pass through unchanged.
 */
package com.pribetor.hdws.client.gear.screen.stats;

import com.pribetor.hdws.gear.GearInventoryData;
import com.pribetor.hdws.gear.GearSlot;
import com.pribetor.hdws.gear.ItemIdentity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public final class GunStatsComparison {

    private GunStatsComparison() {}

    /**
     * Slot 2 picks the secondary only when it holds a gun. Otherwise the main weapon is preferred,
     * then the secondary, then null. For example, active slot 1 with only a secondary gun gives
     * SECONDARY_WEAPON.
     */
    public static @Nullable GearSlot referenceSlot(int activeSlot, boolean hasMainGun, boolean hasSecondaryGun) {
        if (activeSlot == 2 && hasSecondaryGun) {
            return GearSlot.SECONDARY_WEAPON;
        }
        if (hasMainGun) {
            return GearSlot.MAIN_WEAPON;
        }
        return hasSecondaryGun ? GearSlot.SECONDARY_WEAPON : null;
    }

    public static ItemStack reference(@Nullable GearInventoryData data, ItemStack cursor) {
        // Missing gear data or no gun in either weapon slot gives an empty stack, meaning there is
        // no baseline.
        if (data == null) {
            return ItemStack.EMPTY;
        }
        GearSlot slot = referenceSlot(data.activeWeaponSlot,
                GunStatsPanel.isGun(data.getSlot(GearSlot.MAIN_WEAPON)),
                GunStatsPanel.isGun(data.getSlot(GearSlot.SECONDARY_WEAPON)));
        if (slot == null) {
            return ItemStack.EMPTY;
        }
        ItemStack equipped = data.getSlot(slot);
        // Active slot 1 corresponds to the main weapon and 2 to the secondary.
        boolean active = slot == GearSlot.MAIN_WEAPON && data.activeWeaponSlot == 1
                || slot == GearSlot.SECONDARY_WEAPON && data.activeWeaponSlot == 2;
        // A gun on the cursor becomes the baseline only when the reference slot is active, its
        // cooldown has run out and the cursor is the same model as the equipped gun.
        if (active && data.slotCooldowns[data.activeWeaponSlot] <= 0
                && GunStatsPanel.isGun(cursor) && ItemIdentity.sameModel(equipped, cursor)) {
            return cursor;
        }
        return equipped;
    }

    public static GunStatsPanel.Stats compare(GunStatsPanel.Stats hovered,
                                              @Nullable GunStatsPanel.Stats reference) {
        // With no reference stats, the hovered stats are returned as they are.
        if (reference == null) {
            return hovered;
        }
        EnumMap<GunStatsPanel.Metric, Double> values = new EnumMap<>(GunStatsPanel.Metric.class);
        for (GunStatsPanel.Section section : reference.sections()) {
            for (GunStatsPanel.Row row : section.rows()) {
                if (row.metric() != null && Double.isFinite(row.numericValue())) {
                    // Only finite values with a metric are collected; if a metric repeats, the
                    // later row's value replaces the earlier one.
                    values.put(row.metric(), row.numericValue());
                }
            }
        }
        List<GunStatsPanel.Section> sections = new ArrayList<>();
        for (GunStatsPanel.Section section : hovered.sections()) {
            List<GunStatsPanel.Row> rows = new ArrayList<>();
            for (GunStatsPanel.Row row : section.rows()) {
                Double other = row.metric() == null ? null : values.get(row.metric());
                rows.add(other == null ? row : compareRow(row, other));
            }
            // Sections and the result are rebuilt as immutable copies, and the hovered title and
            // type label are kept.
            sections.add(new GunStatsPanel.Section(section.title(), List.copyOf(rows)));
        }
        return new GunStatsPanel.Stats(hovered.title(), hovered.typeLabel(), List.copyOf(sections));
    }

    public static GunStatsPanel.Row compareRow(GunStatsPanel.Row row, double reference) {
        GunStatsPanel.Metric metric = row.metric();
        if (metric == null || !Double.isFinite(row.numericValue()) || !Double.isFinite(reference)) {
            return row;
        }
        // Both values are rounded half-up to the metric's decimal places before comparing, so
        // small differences that would display the same count as equal. For example, with 1
        // decimal, 12.34 and 12.31 both become 12.3.
        int order = BigDecimal.valueOf(row.numericValue())
                .setScale(metric.decimals, RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(reference)
                        .setScale(metric.decimals, RoundingMode.HALF_UP));
        // Equal values keep the row's own colour. Otherwise the row is good when "greater" matches
        // the metric's higher-is-better flag; for example, a lower value on a lower-is-better
        // metric is good.
        int color = order == 0 ? row.color() : (order > 0) == metric.higherIsBetter ? GunStatsPanel.C_GOOD : GunStatsPanel.C_BAD;
        // The bar is recoloured only for metrics marked for bar comparison and rows with a
        // non-negative bar. Equal values get the neutral equal colour; otherwise the bar takes the
        // row's comparison colour.
        int barColor = metric.compareBar && row.bar() >= 0.0f
                ? (order == 0 ? GunStatsPanel.C_EQUAL : color)
                : row.barColor();
        return new GunStatsPanel.Row(row.label(), row.value(), color, row.bar(), barColor, metric, row.numericValue());
    }
}
