/*
 * Describes one stack-size override, parsed from a config line or rebuilt from network fields, and
 * decides whether an item stack falls under it. Rules are built only through parse and network.
 * Both reject sizes outside their bound and empty matchers, and an NBT rule also needs a matcher
 * that parses as a compound tag. matches first compares the registry id of the stack's item with
 * the rule's id, then runs the check for the rule's type. specificity gives each type a fixed
 * rank, NBT above name above item.
 */
package com.pribetor.hdws.config;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Правило размера стака для предмета. Форматы конфигурации:
 * <ul>
 *   <li>{@code minecraft:ender_pearl=64} — предмет в целом.</li>
 *   <li>{@code minecraft:ender_pearl|nbt|{SomeTag:"value"}=16} — предмет с
 *       совместимым NBT-паттерном.</li>
 *   <li>{@code minecraft:ender_pearl|name|Visible Name=8} — конкретное отображаемое имя без
 *       форматирования.</li>
 * </ul>
 * <p>Специфичность правил: NBT &gt; name &gt; item (см. {@link #specificity()}).
 */
public final class StackSizeRule {

    /**
     * Selects the extra check that matches runs once the item id agrees: none, a display-name
     * comparison, or an NBT pattern comparison.
     */
    public enum Type { ITEM, NBT, NAME }

    /** Верхний предел для пользовательских конфигов стаков. */
    public static final int MAX_CONFIG_STACK_SIZE = 999_999;

    private final ResourceLocation itemId;
    private final Type type;
    /**
     * Holds the text after the second separator: the display name for NAME, the SNBT text for NBT,
     * and empty for ITEM. It is never null after construction.
     */
    private final String matcher;
    private final int size;
    /**
     * Compound tag parsed from matcher; it is set only for NBT rules and is null for the other
     * types.
     */
    @Nullable private final CompoundTag nbtPattern;

    private StackSizeRule(ResourceLocation itemId, Type type, String matcher, int size, @Nullable CompoundTag nbtPattern) {
        this.itemId = itemId;
        this.type = type;
        // A null matcher becomes empty, so matches and toString can call methods on it without
        // null checks.
        this.matcher = matcher == null ? "" : matcher;
        this.size = size;
        this.nbtPattern = nbtPattern;
    }

    /**
     * Парсит строку {@code id[|type|matcher]=size}. Возвращает {@code null} для некорректного
     * синтаксиса, неизвестного id/type или размера вне {@code 1..hardMax}.
     */
    @Nullable
    public static StackSizeRule parse(String raw, int hardMax) {
        if (raw == null || raw.isBlank()) return null;
        // The last '=' splits the selector from the size, so an NBT matcher may itself contain
        // '='; for example a|nbt|{K:"x=y"}=16 gives the size text 16.
        int eq = raw.lastIndexOf('=');
        // Rejects a missing '=', one at position 0 (no selector) and one at the very end (no size
        // text).
        if (eq <= 0 || eq >= raw.length() - 1) return null;
        String selector = raw.substring(0, eq).trim();
        String sizeText = raw.substring(eq + 1).trim();
        int size;
        try {
            size = Integer.parseInt(sizeText);
        } catch (NumberFormatException ignored) {
            return null;
        }
        // Both ends of the bound are inclusive: with hardMax 64, 64 is accepted, while 0 and 65
        // are rejected.
        if (size < 1 || size > hardMax) return null;

        // The limit of 3 keeps any further '|' inside the matcher, so a name like A|B stays one
        // matcher. A selector with exactly one '|' gives two parts and is rejected below.
        String[] parts = selector.split("\\|", 3);
        if (parts.length == 0) return null;
        ResourceLocation id = ResourceLocation.m_135820_(parts[0].trim());
        // A selector that does not form a resource location yields no rule.
        if (id == null) return null;
        if (parts.length == 1) return new StackSizeRule(id, Type.ITEM, "", size, null);
        if (parts.length != 3) return null;
        // The type keyword is case-insensitive, so NBT and Name are accepted; any other keyword
        // falls to the default branch and gives null.
        String typeName = parts[1].trim().toLowerCase(Locale.ROOT);
        String matcher = parts[2].trim();
        if (matcher.isEmpty()) return null;
        return switch (typeName) {
            case "nbt" -> createNbt(id, matcher, size);
            case "name" -> new StackSizeRule(id, Type.NAME, matcher, size, null);
            default -> null;
        };
    }

    @Nullable
    private static StackSizeRule createNbt(ResourceLocation id, String matcher, int size) {
        try {
            // Malformed SNBT throws from the parser, and the catch turns that into a null rule
            // instead of failing the caller.
            CompoundTag pattern = TagParser.m_129359_(matcher);
            return new StackSizeRule(id, Type.NBT, matcher, size, pattern);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    public static StackSizeRule network(ResourceLocation id, Type type, String matcher, int size) {
        // The bound here is the fixed MAX_CONFIG_STACK_SIZE, not a caller-supplied hardMax. ITEM
        // drops any matcher it is sent, while NAME and NBT need a non-empty one.
        if (size < 1 || size > MAX_CONFIG_STACK_SIZE) return null;
        String safeMatcher = matcher == null ? "" : matcher;
        return switch (type) {
            case ITEM -> new StackSizeRule(id, Type.ITEM, "", size, null);
            case NAME -> safeMatcher.isEmpty() ? null : new StackSizeRule(id, Type.NAME, safeMatcher, size, null);
            case NBT -> safeMatcher.isEmpty() ? null : createNbt(id, safeMatcher, size);
        };
    }

    public boolean matches(ItemStack stack) {
        // A null or empty stack never matches, whatever the rule type.
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation actualId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (!itemId.equals(actualId)) return false;
        return switch (type) {
            case ITEM -> true;
            case NAME -> {
                // Formatting codes are stripped from the hover name, and both sides are trimmed
                // and compared ignoring case, so "visible name " matches "Visible Name".
                String actual = ChatFormatting.m_126649_(stack.m_41786_().getString());
                if (actual == null) actual = "";
                yield actual.trim().equalsIgnoreCase(matcher.trim());
            }
            case NBT -> {
                // A stack without a tag never matches an NBT rule; otherwise the stored pattern is
                // compared against the stack's tag.
                CompoundTag actual = stack.m_41783_();
                yield actual != null
                        && nbtPattern != null
                        && NbtUtils.m_129235_(nbtPattern, actual, true);
            }
        };
    }

    /**
     * Gives each type a fixed rank: NBT 30, NAME 20, ITEM 10.
     */
    public int specificity() {
        return switch (type) {
            case ITEM -> 10;
            case NAME -> 20;
            case NBT -> 30;
        };
    }

    public ResourceLocation itemId() { return itemId; }
    public Type type() { return type; }
    public String matcher() { return matcher; }
    public int size() { return size; }

    /**
     * True when the id's namespace is minecraft; the vanilla config uses this to accept only
     * vanilla entries.
     */
    public boolean isVanilla() {
        return "minecraft".equals(itemId.m_135827_());
    }

    @Override
    public String toString() {
        // Writes the same selector=size syntax that parse reads, with the type keyword in lower
        // case.
        return switch (type) {
            case ITEM -> itemId + "=" + size;
            case NAME -> itemId + "|name|" + matcher + "=" + size;
            case NBT -> itemId + "|nbt|" + matcher + "=" + size;
        };
    }
}
