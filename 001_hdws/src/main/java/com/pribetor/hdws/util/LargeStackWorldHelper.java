package com.pribetor.hdws.util;

import java.util.function.Consumer;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Безопасный спавн предметов в мире с поддержкой {@code stack.count > 64}.
 *
 * <p>Стэк делится на части, и каждая часть спавнится с {@code count ≤ 64}.
 */
public final class LargeStackWorldHelper {

    /** Максимальный размер одной выброшенной части. */
    private static final int SAFE_WORLD_STACK = 64;

    private LargeStackWorldHelper() {}

    /**
     * Выбрасывает {@code stack} целиком (с произвольным {@code count}) от имени
     * {@code player}; только на серверной стороне.
     */
    public static void dropSafely(Player player, ItemStack stack, boolean randomThrow) {
        // As the Javadoc states, drops happen only on the server side. A null player drops
        // nothing.
        if (player == null || player.m_9236_().f_46443_) return;
        dropSafely(stack, part -> player.m_36176_(part, randomThrow));
    }

    /**
     * Splits the stack into copies of at most 64 items, for example 150 gives 64, 64 and 22. The
     * input stack is only read and never changed.
     */
    public static void dropSafely(ItemStack stack, Consumer<ItemStack> spawn) {
        if (stack == null || stack.m_41619_()) return;
        int remaining = stack.m_41613_();
        while (remaining > 0) {
            int amount = Math.min(SAFE_WORLD_STACK, remaining);
            ItemStack part = stack.m_41777_();
            part.m_41764_(amount);
            spawn.accept(part);
            remaining -= amount;
        }
    }

    /** То же, что {@link #dropSafely(Player, ItemStack, boolean)} со случайным броском. */
    public static void dropSafely(Player player, ItemStack stack) {
        dropSafely(player, stack, true);
    }

    public static void dropSafely(Level level, double x, double y, double z, ItemStack stack) {
        if (level.f_46443_) return;
        // Uses the same split, with each part spawned as its own ItemEntity at x, y, z.
        dropSafely(stack, part -> level.m_7967_(new ItemEntity(level, x, y, z, part)));
    }
}
