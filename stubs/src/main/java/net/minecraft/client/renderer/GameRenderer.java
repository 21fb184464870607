// Stand-in for Minecraft's GameRenderer: holds the main camera; the shader getters return no shader.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance m_172811_() {
        return getPositionColorShader();
    }

    public static ShaderInstance m_172817_() {
        return null;
    }

    public Camera m_109153_() {
        return mainCamera;
    }
}
