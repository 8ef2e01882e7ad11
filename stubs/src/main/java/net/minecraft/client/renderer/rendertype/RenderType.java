// Stand-in for Minecraft's RenderType: names how submitted geometry is drawn and with which texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** A draw setup: its name and the texture it samples. */
public record RenderType(String name, Identifier texture) {
}
