// Stand-in for Minecraft's ShaderInstance: a shader token (no GL program).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
