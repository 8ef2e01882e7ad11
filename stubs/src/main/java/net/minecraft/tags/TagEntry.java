// Stand-in for Minecraft's TagEntry: one line of a tag file, an element id or "#tag", required or optional.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.Identifier;

public final class TagEntry {
    private final Identifier id;
    private final boolean tag;
    private final boolean required;

    private TagEntry(Identifier id, boolean tag, boolean required) {
        this.id = id;
        this.tag = tag;
        this.required = required;
    }

    public static TagEntry element(Identifier id) {
        return new TagEntry(id, false, true);
    }

    public static TagEntry tag(Identifier id) {
        return new TagEntry(id, true, true);
    }

    /** Reads "ns:id", "#ns:tag" or {"id": ..., "required": false} from a tag file's values list. */
    public static TagEntry fromJson(JsonElement json) {
        String text;
        boolean required = true;
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            text = object.get("id").getAsString();
            if (object.has("required")) required = object.get("required").getAsBoolean();
        } else {
            text = json.getAsString();
        }
        boolean isTag = text.startsWith("#");
        return new TagEntry(Identifier.parse(isTag ? text.substring(1) : text), isTag, required);
    }

    public Identifier getId() {
        return id;
    }

    public boolean isTag() {
        return tag;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return (tag ? "#" : "") + id + (required ? "" : "?");
    }
}
