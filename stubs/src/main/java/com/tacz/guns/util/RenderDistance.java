// Stand-in for TaCZ's RenderDistance: remembers when a gun was last drawn in a GUI.
package com.tacz.guns.util;

public final class RenderDistance {
    private static volatile long lastGuiRenderNanos;

    private RenderDistance() {}

    public static void markGuiRenderTimestamp() {
        lastGuiRenderNanos = System.nanoTime();
    }
}
