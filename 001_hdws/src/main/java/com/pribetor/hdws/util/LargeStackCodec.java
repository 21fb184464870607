package com.pribetor.hdws.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Сохранение и передача ItemStack с поддержкой {@code count > 64}.
 *
 * <p>Стэк сохраняется с {@code count=1}, а реальный count хранится
 * в отдельном теге {@link #COUNT_TAG} и восстанавливается при загрузке.
 */
public final class LargeStackCodec {

    private LargeStackCodec() {}

    /** Тег с точным count стэка. */
    public static final String COUNT_TAG = "HDWSLargeCount";

    /**
     * Null or empty stacks give an empty tag, which load turns back into an empty stack. The copy
     * leaves the caller's stack unchanged while its count is set to 1. The real count goes into
     * COUNT_TAG.
     */
    public static CompoundTag save(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return new CompoundTag();
        int realCount = stack.m_41613_();
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        CompoundTag tag = copy.m_41739_(new CompoundTag());
        tag.m_128405_(COUNT_TAG, realCount);
        return tag;
    }

    public static ItemStack load(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) return ItemStack.f_41583_;
        ItemStack stack = ItemStack.m_41712_(tag);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        // 3 — тип тега int
        if (tag.m_128425_(COUNT_TAG, 3)) {
            // A stored count of zero or less still gives 1, so a present tag never empties the
            // stack. Without COUNT_TAG, the count read from the stack data stays as it is.
            stack.m_41764_(Math.max(1, tag.m_128451_(COUNT_TAG)));
        }
        return stack;
    }

    /**
     * The leading boolean lets read return early on empty stacks without reading a tag. read must
     * consume the values in this same order.
     */
    public static void write(FriendlyByteBuf buf, ItemStack stack) {
        boolean notEmpty = stack != null && !stack.m_41619_();
        buf.writeBoolean(notEmpty);
        if (!notEmpty) return;
        buf.m_130079_(save(stack));
    }

    /** Читает {@link ItemStack} с поддержкой {@code count > 64} (через {@link #COUNT_TAG}). */
    public static ItemStack read(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return ItemStack.f_41583_;
        CompoundTag tag = buf.m_130260_();
        return load(tag);
    }
}
