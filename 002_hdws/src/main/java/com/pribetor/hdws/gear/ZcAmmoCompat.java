/*
 * Calls into an optional caliber mod by reflection, looking its classes and methods up once on
 * first use. Context values are passed around as plain Objects. Every accessor falls back to a
 * neutral result when the mod is absent or a call throws: null, true for emptiness, an empty
 * string, or doing nothing.
 */
package com.pribetor.hdws.gear;

import java.lang.reflect.Method;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ZcAmmoCompat {

    private static boolean initialized;
    private static boolean present;
    private static Method mRead;
    private static Method mWrite;
    private static Method mVariantItem;
    private static Method mCtxIsEmpty;
    private static Method mCtxCaliber;
    private static Method mCaliberId;
    private static Method mCaliberVariant;

    private ZcAmmoCompat() {}

    /**
     * Initialized is set before the lookup, so a failed lookup is never retried. Present becomes
     * true only if all seven method lookups succeed.
     */
    private static void init() {
        if (initialized) return;
        initialized = true;
        try {
            Class<?> injector = Class.forName("net.zerocontact.caliber.AmmoInjector");
            Class<?> ctxClass = Class.forName("net.zerocontact.caliber.AmmoInjector$AmmoContext");
            Class<?> caliberClass = Class.forName("net.zerocontact.caliber.CaliberVariantDamageHelper$Caliber");

            mRead = injector.getMethod("read", ItemStack.class);
            mWrite = injector.getMethod("write", ctxClass, ItemStack.class);
            mVariantItem = injector.getMethod("getAmmoVariantItem", ctxClass);

            mCtxIsEmpty = ctxClass.getMethod("isEmpty");
            mCtxCaliber = ctxClass.getMethod("caliber");

            mCaliberId = caliberClass.getMethod("id");
            mCaliberVariant = caliberClass.getMethod("variant");
            present = true;
        } catch (Throwable t) {
            present = false;
        }
    }

    public static boolean available() {
        init();
        return present;
    }

    /**
     * Returns null when the mod is absent or the stack is empty, so the other accessors, which
     * take a context, see null in those cases.
     */
    public static Object readContext(ItemStack stack) {
        if (!available() || stack.m_41619_()) return null;
        try {
            return mRead.invoke(null, stack);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A null context or a failed call both count as empty.
     */
    public static boolean isEmptyContext(Object ctx) {
        if (ctx == null) return true;
        try {
            return (Boolean) mCtxIsEmpty.invoke(ctx);
        } catch (Throwable t) {
            return true;
        }
    }

    public static void writeContext(Object ctx, ItemStack target) {
        if (ctx == null) return;
        try {
            mWrite.invoke(null, ctx, target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Compares both id and variant. A missing caliber yields "" for each, so two contexts without
     * calibers compare as equal.
     */
    public static boolean sameCaliber(Object ctxA, Object ctxB) {
        return caliberId(ctxA).equals(caliberId(ctxB))
                && caliberVariant(ctxA).equals(caliberVariant(ctxB));
    }

    public static String caliberId(Object ctx) {
        Object caliber = caliber(ctx);
        if (caliber == null) return "";
        try {
            return (String) mCaliberId.invoke(caliber);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String caliberVariant(Object ctx) {
        Object caliber = caliber(ctx);
        if (caliber == null) return "";
        try {
            return (String) mCaliberVariant.invoke(caliber);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns null for a null context or any failure, so callers must check for null.
     */
    public static Item variantItem(Object ctx) {
        if (ctx == null) return null;
        try {
            return (Item) mVariantItem.invoke(null, ctx);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object caliber(Object ctx) {
        if (ctx == null) return null;
        try {
            return mCtxCaliber.invoke(ctx);
        } catch (Throwable t) {
            return null;
        }
    }
}
