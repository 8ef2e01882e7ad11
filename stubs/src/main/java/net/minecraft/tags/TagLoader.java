// Stand-in for Minecraft's TagLoader: reads tag JSON files from a resource manager and resolves them.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagLoader<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    /** Finds the element an id names; required tells whether a miss is an error. */
    @FunctionalInterface
    public interface ElementLookup<T> {
        Optional<? extends T> get(Identifier id, boolean required);
    }

    /** One entry with the name of the pack it came from. */
    public record EntryWithSource(TagEntry entry, String source) {
    }

    /** Loaded tags of one registry, ready for Registry.prepareTagReload. */
    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }

    private final ElementLookup<T> elementLookup;
    private final String directory;

    public TagLoader(ElementLookup<T> elementLookup, String directory) {
        this.elementLookup = elementLookup;
        this.directory = directory;
    }

    /** Reads every "<directory>/**.json" in every pack; "replace": true drops earlier packs' entries. */
    public Map<Identifier, List<EntryWithSource>> load(ResourceManager resourceManager) {
        Map<Identifier, List<EntryWithSource>> result = new LinkedHashMap<>();
        String prefix = directory + "/";
        Map<Identifier, List<Resource>> files = resourceManager.listResourceStacks(directory,
                id -> id.getPath().endsWith(".json"));
        files.forEach((file, stack) -> {
            String path = file.getPath();
            Identifier tagId = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<EntryWithSource> entries = result.computeIfAbsent(tagId, unused -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    // A file without "values" counts as an empty list in this stub, while
                    // Minecraft's tag file codec requires the field and logs such a file as
                    // unreadable.
                    JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
                    for (JsonElement value : values) {
                        entries.add(new EntryWithSource(TagEntry.fromJson(value), resource.sourcePackId()));
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tagId, file, resource.sourcePackId(), e);
                }
            }
        });
        return result;
    }

    /**
     * Resolves every tag. A missing required element or tag (or a cycle) drops that tag;
     * missing optional ones are skipped.
     */
    public Map<Identifier, List<T>> build(Map<Identifier, List<EntryWithSource>> entries) {
        Map<Identifier, List<T>> built = new HashMap<>();
        Set<Identifier> failed = new HashSet<>();
        for (Identifier id : entries.keySet()) {
            resolve(id, entries, built, failed, new HashSet<>());
        }
        return built;
    }

    private boolean resolve(Identifier id, Map<Identifier, List<EntryWithSource>> entries,
                            Map<Identifier, List<T>> built, Set<Identifier> failed, Set<Identifier> visiting) {
        if (built.containsKey(id)) return true;
        if (failed.contains(id) || !entries.containsKey(id)) return false;
        if (!visiting.add(id)) {
            LOGGER.error("Tag {} refers to itself", id);
            return false;
        }
        LinkedHashSet<T> values = new LinkedHashSet<>();
        List<TagEntry> missing = new ArrayList<>();
        for (EntryWithSource source : entries.get(id)) {
            TagEntry entry = source.entry();
            if (entry.isTag()) {
                if (resolve(entry.getId(), entries, built, failed, visiting)) {
                    values.addAll(built.get(entry.getId()));
                } else if (entry.isRequired()) {
                    missing.add(entry);
                }
            } else {
                Optional<? extends T> value = elementLookup.get(entry.getId(), entry.isRequired());
                if (value.isPresent()) {
                    values.add(value.get());
                } else if (entry.isRequired()) {
                    missing.add(entry);
                }
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
            failed.add(id);
            return false;
        }
        built.put(id, new ArrayList<>(values));
        return true;
    }
}
