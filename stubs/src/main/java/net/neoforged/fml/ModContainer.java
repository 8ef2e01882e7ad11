// Stand-in for FML's ModContainer: a loaded mod's id, its mod bus, registered configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new LinkedHashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // This stub checks for a duplicate file name only among this container's own configs and
        // throws IllegalArgumentException, while NeoForge's config tracker rejects a file name
        // already registered by any mod.
        for (ModConfig existing : configs) {
            if (existing.getFileName().equals(fileName)) {
                throw new IllegalArgumentException("Config file " + fileName + " is already registered by " + modId);
            }
        }
        configs.add(new ModConfig(type, spec, fileName, modId));
    }

    /** The configs in registration order; the loader loads each from its file. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
