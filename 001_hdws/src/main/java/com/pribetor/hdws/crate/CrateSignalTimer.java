/*
 * Counts down a crate signal by storing the game tick at which it ends, with -1 meaning idle; the
 * value is saved under one NBT key.
 */
package com.pribetor.hdws.crate;

import net.minecraft.nbt.CompoundTag;

/** Таймер сигнала ящика; хранит момент окончания в тиках. */
public final class CrateSignalTimer {
    /** Тик окончания сигнала; {@code -1} — таймер не запущен. */
    private long deadline = -1L;

    public boolean start(long now, int seconds) {
        if (deadline >= 0) return false;
        // Seconds are clamped to 1..MAX_SIGNAL_SECONDS and converted to ticks at 20 per second, so
        // start(100, 3) sets the deadline to 160. A running timer is not restarted.
        deadline = now + Math.max(1, Math.min(CrateConstants.MAX_SIGNAL_SECONDS, seconds)) * 20L;
        return true;
    }

    public boolean started() { return deadline >= 0; }

    public long remaining(long now) {
        // Zero while idle, and zero once now reaches or passes the deadline.
        return deadline < 0 ? 0 : Math.max(0L, deadline - now);
    }

    public long deadline() { return deadline; }

    public void reset() { deadline = -1L; }

    public void save(CompoundTag tag) { tag.m_128356_("SignalDeadline", deadline); }

    public void load(CompoundTag tag) {
        // A missing key or any stored value below -1 loads as idle.
        deadline = tag.m_128441_("SignalDeadline")
                ? Math.max(-1L, tag.m_128454_("SignalDeadline"))
                : -1L;
    }
}
