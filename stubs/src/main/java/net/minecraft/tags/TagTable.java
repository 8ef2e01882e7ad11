// Stand-in tag table (no vanilla counterpart): which values each TagKey holds, asked by every is(TagKey).
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class TagTable {
    private static final Map<TagKey<?>, Set<Object>> TAGS = new LinkedHashMap<>();

    private TagTable() {
    }

    /** Adds the values (holders are unwrapped to their values) to the tag. */
    public static synchronized void bind(TagKey<?> tag, Collection<?> values) {
        Set<Object> members = TAGS.computeIfAbsent(tag, unused -> new LinkedHashSet<>());
        for (Object value : values) {
            members.add(unwrap(value));
        }
    }

    /** Whether the tag holds the value (a holder counts by its value). */
    public static synchronized boolean contains(TagKey<?> tag, Object value) {
        Set<Object> members = TAGS.get(tag);
        return members != null && value != null && members.contains(unwrap(value));
    }

    /** The tag's values in the order they were bound; empty for an unknown tag. */
    public static synchronized List<Object> values(TagKey<?> tag) {
        Set<Object> members = TAGS.get(tag);
        return members == null ? List.of() : new ArrayList<>(members);
    }

    /** Every tag bound for the registry. */
    public static synchronized List<TagKey<?>> tagsOf(ResourceKey<? extends Registry<?>> registry) {
        List<TagKey<?>> tags = new ArrayList<>();
        for (TagKey<?> tag : TAGS.keySet()) {
            if (tag.registry() == registry) tags.add(tag);
        }
        return tags;
    }

    /** Drops every tag of the registry and binds the given ones instead (a tag reload). */
    public static synchronized void replaceAll(ResourceKey<? extends Registry<?>> registry,
                                               Map<? extends TagKey<?>, ? extends Collection<?>> tags) {
        TAGS.keySet().removeIf(tag -> tag.registry() == registry);
        tags.forEach(TagTable::bind);
    }

    private static Object unwrap(Object value) {
        return value instanceof Holder<?> holder ? holder.value() : value;
    }
}
