// Stand-in for Minecraft's Component: chat text made of contents, a style and sibling components.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: own contents followed by the siblings' text. */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().getText());
        for (Component sibling : getSiblings()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY, Style.EMPTY);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), Style.EMPTY);
    }
}
