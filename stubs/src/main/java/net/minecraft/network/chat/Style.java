// Stand-in for Minecraft's Style: a component's colour and italics.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean italic) {
    public static final Style EMPTY = new Style(null, null);

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    /** This style with a colour set or italics switched on. */
    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.ITALIC ? new Style(color, true) : new Style(format, italic);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return style;
    }
}
