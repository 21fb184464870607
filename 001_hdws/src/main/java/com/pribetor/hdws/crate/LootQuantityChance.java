/*
 * Holds one count-and-percent option for a loot item's quantity, plus the helpers that check,
 * roll, store, send, parse and print lists of them. A usable list has at most 32 options whose
 * chances sum to 100, or is empty, in which case the caller's fallback count applies. load repairs
 * bad saved data by discarding it, while read and parse throw IllegalArgumentException.
 */
package com.pribetor.hdws.crate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.RandomSource;

/** Weighted quantity option for rolling a loot item's count. */
public record LootQuantityChance(int count, double chance) {
    public static final int MAX_OPTIONS = 32;
    public static final int MAX_COUNT = 999999;

    public LootQuantityChance {
        // Chance is a percentage from 0 to 100 and count runs from 1 to 999999; NaN and infinite
        // chances are rejected.
        if (count < 1 || count > MAX_COUNT || !Double.isFinite(chance) || chance < 0 || chance > 100)
            throw new IllegalArgumentException("Invalid loot quantity/chance");
    }

    public static boolean valid(List<LootQuantityChance> options) {
        // The 0.0001 tolerance absorbs rounding, e.g. 33.3333 + 33.3333 + 33.3334 still counts as
        // 100.
        return options.size() <= MAX_OPTIONS &&
                (options.isEmpty() || Math.abs(options.stream().mapToDouble(LootQuantityChance::chance).sum() - 100) < 0.0001);
    }

    /** Empty options or a zero total chance yield the fallback; zero-chance options are never picked. */
    public static int roll(List<LootQuantityChance> options, int fallback, RandomSource random) {
        double total = options.stream().mapToDouble(LootQuantityChance::chance).sum();
        if (options.isEmpty() || total <= 0) return fallback;
        // Weighted pick: e.g. options 1:25 and 5:75 with a random factor of 0.4 give 40, which
        // stays positive after subtracting 25 and goes negative after 75, so 5 is returned.
        double value = random.m_188500_() * total;
        for (LootQuantityChance option : options) {
            if (option.chance <= 0) continue;
            value -= option.chance;
            if (value < 0) return option.count;
        }
        // Reached only if rounding leaves value at or above zero; the last positive-chance option
        // is returned, and one exists because total is above zero.
        return options.stream().filter(option -> option.chance > 0).reduce((a, b) -> b).orElseThrow().count;
    }

    public static ListTag save(List<LootQuantityChance> options) {
        ListTag list = new ListTag();
        for (LootQuantityChance option : options) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Count", option.count); tag.m_128347_("Chance", option.chance); list.add(tag);
        }
        return list;
    }

    public static List<LootQuantityChance> load(ListTag list) {
        List<LootQuantityChance> result = new ArrayList<>();
        // Entries past 32 are ignored and invalid ones skipped; if what remains does not total
        // 100, the whole list becomes empty.
        for (int i = 0; i < Math.min(MAX_OPTIONS, list.size()); i++) {
            var tag = list.m_128728_(i);
            try { result.add(new LootQuantityChance(tag.m_128451_("Count"), tag.m_128459_("Chance"))); }
            catch (IllegalArgumentException ignored) { }
        }
        return valid(result) ? List.copyOf(result) : List.of();
    }

    public static void write(FriendlyByteBuf buf, List<LootQuantityChance> options) {
        buf.m_130130_(options.size());
        for (LootQuantityChance option : options) {
            buf.m_130130_(option.count); buf.writeDouble(option.chance);
        }
    }

    public static List<LootQuantityChance> read(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        if (size < 0 || size > MAX_OPTIONS) throw new IllegalArgumentException("Too many quantity options");
        List<LootQuantityChance> result = new ArrayList<>();
        for (int i = 0; i < size; i++) result.add(new LootQuantityChance(buf.m_130242_(), buf.readDouble()));
        if (!valid(result)) throw new IllegalArgumentException("Quantity chances must total 100%");
        return List.copyOf(result);
    }

    public static List<LootQuantityChance> parse(String text) {
        if (text.isBlank()) return List.of();
        List<LootQuantityChance> result = new ArrayList<>();
        for (String part : text.split(";")) {
            // The -1 limit keeps empty fields, so 5: fails in parseDouble and 5:50:1 fails the
            // length check, both as IllegalArgumentException; a comma is accepted as the decimal
            // point.
            String[] pair = part.trim().split(":", -1);
            if (pair.length != 2) throw new IllegalArgumentException("Use count:chance; count:chance");
            result.add(new LootQuantityChance(Integer.parseInt(pair[0].trim()), Double.parseDouble(pair[1].trim().replace(',', '.'))));
        }
        if (!valid(result)) throw new IllegalArgumentException("Quantity chances must total 100%");
        return List.copyOf(result);
    }

    public static String format(List<LootQuantityChance> options, int fallback) {
        if (options.isEmpty()) return fallback + ":100";
        // Whole chances print without decimals, e.g. 25.0 as 25 while 12.5 stays 12.5; an empty
        // list prints as the fallback at 100, e.g. 3:100.
        return options.stream().map(option -> option.count + ":" + (option.chance == Math.rint(option.chance)
                ? Long.toString(Math.round(option.chance)) : Double.toString(option.chance)))
                .collect(Collectors.joining("; "));
    }
}
