/*
 * Defines the Slot adapter and the single transfer routine that the Curios move path uses for
 * every pair of endpoints.
 */
package com.pribetor.hdws.gear.curios;

import net.minecraft.world.item.ItemStack;

/** Curios-free item transaction rules for merging, swapping, and rejecting unsafe moves. */
public final class CuriosSlotTransactions {
    private CuriosSlotTransactions() {}

    /**
     * Each endpoint supplies its current stack, whether a count may leave, whether a stack may
     * enter, its size limit for a stack, and a writer.
     */
    public interface Slot {
        ItemStack get();
        boolean canTake(int count);
        boolean accepts(ItemStack stack);
        int limit(ItemStack stack);
        void set(ItemStack stack);
    }

    /** Validates the whole transfer before it mutates either endpoint. */
    public static int move(Slot source, Slot target, ItemStack expected) {
        if (source == null || target == null || source == target) return 0;
        ItemStack from = source.get().m_41777_();
        ItemStack to = target.get().m_41777_();
        if (from.m_41619_() || !ItemStack.m_41728_(from, expected) || !target.accepts(from)) return 0;
        int targetLimit = target.limit(from);
        // An empty or m_150942_-matching target merges, with the count capped by the target's free
        // room. A limit of 64 holding 60, offered 10, moves 4 and leaves 6.
        if (to.m_41619_() || ItemStack.m_150942_(from, to)) {
            int count = Math.min(from.m_41613_(), Math.max(0, targetLimit - to.m_41613_()));
            if (count <= 0 || !source.canTake(count) || !ItemStack.m_41728_(source.get(), from)
                    || !ItemStack.m_41728_(target.get(), to)) return 0;
            ItemStack remainder = from.m_41777_();
            remainder.m_41774_(count);
            source.set(remainder);
            target.set(from.m_255036_(to.m_41613_() + count));
            return count;
        }
        // Otherwise the two stacks swap whole, only if each fits the other's limit and accept
        // rules. Both live stacks are checked again before either is written.
        if (from.m_41613_() > targetLimit || to.m_41613_() > source.limit(to) || !source.accepts(to)) return 0;
        if (!source.canTake(from.m_41613_()) || !target.canTake(to.m_41613_())
                || !ItemStack.m_41728_(source.get(), from)
                || !ItemStack.m_41728_(target.get(), to)) return 0;
        source.set(to);
        target.set(from);
        return from.m_41613_();
    }
}
