// Stand-in for Minecraft's CameraRenderState: the camera snapshot handed to submit; nothing the mod reads.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
