// Stand-in for Minecraft's VertexFormat: a named vertex layout with draw modes (data only).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        DEBUG_LINES, TRIANGLE_STRIP, QUADS
    }
}
