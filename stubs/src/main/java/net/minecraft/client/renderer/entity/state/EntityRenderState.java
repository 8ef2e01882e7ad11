// Stand-in for Minecraft's EntityRenderState: the per-frame snapshot a renderer extracts from its entity and submits from.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public boolean isInvisible;
    /** Packed block light (low 16 bits) and sky light (high 16 bits). */
    public int lightCoords;
    public float shadowRadius;
    /** The name tag to show, or null for none. */
    public Component nameTag;
}
