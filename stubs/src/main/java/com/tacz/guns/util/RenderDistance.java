// Stand-in for TaCZ's RenderDistance: the hook a GUI calls when it draws a gun (nothing reads the time here).
package com.tacz.guns.util;

public final class RenderDistance {
    private RenderDistance() {}

    public static void markGuiRenderTimestamp() {
    }
}
