// Stand-in for Minecraft's Lighting: light setup calls that do nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void m_84930_() {
    }

    public static void m_84931_() {
    }
}
