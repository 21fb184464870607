// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR = f_85815_;
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex");

    private DefaultVertexFormat() {
    }
}
