/*
 * Builds a stats summary for medical consumables using the same Stats/Section/Row structure as the
 * gun panel. `isSupported` picks items by substrings of their registry path. `collect` then adds
 * the item's use duration, scans the item's own tooltip lines for use-time, heal, regeneration and
 * periodic-heal values, and places everything in one general section. No state is kept between
 * calls.
 */
package com.pribetor.hdws.client.gear.screen.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Stats panel for medical consumables (bandages, syringes, surgical kits,
 * medkits), matched by item id.  Values are read from the item's own tooltip
 * lines plus the universal use time.
 */
public final class ConsumableStatsPanel {

    private static final int COL_VALUE = 0xFFE0E0E0;
    private static final int COL_GOOD = 0xFF7FD98A;
    private static final int COL_BAD = 0xFFD96A6A;

    private ConsumableStatsPanel() {}

    public static boolean isSupported(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Matching uses substrings of the lower-cased registry path, so for example "medkit"
        // matches on both "med" and "kit", and any path containing one of the fragments counts.
        String path = stack.getItem().builtInRegistryHolder().key().location().getPath().toLowerCase(Locale.ROOT);
        return path.contains("med") || path.contains("aid") || path.contains("syringe")
                || path.contains("surgical") || path.contains("bandage") || path.contains("kit");
    }

    @Nullable
    public static GunStatsPanel.Stats collect(ItemStack stack) {
        // Unsupported stacks return null before any tooltip is generated.
        if (!isSupported(stack)) return null;

        String title = stack.getHoverName().getString();
        String sub = tr("gui.hdws.item_stats.consumable");

        List<GunStatsPanel.Section> sections = new ArrayList<>();
        List<GunStatsPanel.Row> general = new ArrayList<>();

        // Universal vanilla value: item use duration.
        int useTicks = stack.getUseDuration();
        if (useTicks > 0) {
            // Converts ticks to seconds at 20 ticks per second. For example, 32 ticks is shown as
            // "1.6".
            float sec = useTicks / 20f;
            general.add(GunStatsPanel.Row.plain(tr("gui.hdws.item_stats.use_time"), fmt(sec, 1) + " с", COL_VALUE));
        }

        // Read further values from the item's tooltip lines.
        List<Component> lines;
        try {
            // Tooltip generation gets no player and follows the client's advanced-tooltip setting.
            // Any failure turns into an empty line list, so only the use-duration row can remain.
            lines = stack.getTooltipLines(null,
                    Minecraft.getInstance().options.advancedItemTooltips
                            ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
        } catch (Throwable t) {
            lines = List.of();
        }

        String healValue = null;
        String regenValue = null;
        String periodicHeal = null;
        for (Component c : lines) {
            String s = c.getString().trim();
            String low = s.toLowerCase(Locale.ROOT);
            // The tooltip may also print a use time of its own.
            if (low.contains("время использования") || low.contains("use time")) {
                String v = valueAfterColon(s);
                if (!v.isEmpty()) general.add(GunStatsPanel.Row.plain(tr("gui.hdws.item_stats.use_time"), v, COL_VALUE));
            }
            // Lines containing "health regeneration" or "periodic heal" contain "heal" too,
            // so they are excluded here and only set the value checked below.
            if ((low.contains("лечение") || low.contains("heal"))
                    && !low.contains("health regeneration") && !low.contains("periodic heal")
                    && !low.contains("периодическое лечение")) {
                String v = valueAfterColon(s);
                // When several lines match, the last non-empty value wins for heal, regen and
                // periodic heal.
                if (!v.isEmpty()) healValue = v;
            }
            if (low.contains("регенерация здоровья") || low.contains("health regeneration")) {
                String v = valueAfterColon(s);
                if (!v.isEmpty()) regenValue = v;
            }
            if (low.contains("периодическое лечение") || low.contains("periodic heal")) {
                String v = valueAfterColon(s);
                if (!v.isEmpty()) periodicHeal = v;
            }
        }
        // These rows are always added in the order heal, regeneration, periodic heal, whatever
        // their order in the tooltip.
        if (healValue != null) {
            general.add(GunStatsPanel.Row.plain(tr("gui.hdws.item_stats.heal"), healValue, COL_GOOD));
        }
        if (regenValue != null) {
            general.add(GunStatsPanel.Row.plain(tr("gui.hdws.item_stats.regen"), regenValue, COL_GOOD));
        }
        if (periodicHeal != null) {
            general.add(GunStatsPanel.Row.plain(tr("gui.hdws.item_stats.periodic_heal"), periodicHeal, COL_GOOD));
        }

        if (!general.isEmpty()) {
            sections.add(new GunStatsPanel.Section(tr("gui.hdws.item_stats.section.general"), general));
        }

        // Returns null when neither a use duration nor any tooltip value was found.
        return sections.isEmpty() ? null : new GunStatsPanel.Stats(title, sub, sections);
    }

    private static String valueAfterColon(String s) {
        int idx = s.indexOf(':');
        // Takes the text after the first colon. For example, "Heal: 5 HP" gives "5 HP", while
        // "Heal:" or a line with no colon gives an empty string.
        if (idx < 0 || idx + 1 >= s.length()) return "";
        return s.substring(idx + 1).trim();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private static String fmt(double v, int digits) {
        return String.format(Locale.ROOT, "%." + digits + "f", v);
    }
}
