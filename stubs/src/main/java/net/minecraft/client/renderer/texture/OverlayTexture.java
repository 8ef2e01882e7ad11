// Stand-in for Minecraft's OverlayTexture: packed overlay coordinates (u in the low 16 bits, v in the high).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** u = 0 (no white flash), v = 10 (no red hurt tint). */
    public static final int NO_OVERLAY = 0 | 10 << 16;

    private OverlayTexture() {
    }
}
