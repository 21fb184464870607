// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels, set by the host.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }
}
