// Stand-in for Minecraft's VertexSorting: a sorting mode token (no effect).
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276633_ = new VertexSorting() { };
}
