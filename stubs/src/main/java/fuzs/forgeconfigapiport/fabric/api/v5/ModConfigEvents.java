// Stand-in for Forge Config API Port's ModConfigEvents: per-mod events for config loading, reloading and unloading.
package fuzs.forgeconfigapiport.fabric.api.v5;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.neoforged.fml.config.ModConfig;

/**
 * Keeps one event per mod id for loading, reloading and unloading, made on first request; unlike
 * the library's, these are never fired.
 */
public final class ModConfigEvents {
    private static final Map<String, Event<Loading>> LOADING = new ConcurrentHashMap<>();
    private static final Map<String, Event<Reloading>> RELOADING = new ConcurrentHashMap<>();
    private static final Map<String, Event<Unloading>> UNLOADING = new ConcurrentHashMap<>();

    private ModConfigEvents() {
    }

    public static Event<Loading> loading(String modId) {
        return LOADING.computeIfAbsent(modId, id -> new Event<>());
    }

    public static Event<Reloading> reloading(String modId) {
        return RELOADING.computeIfAbsent(modId, id -> new Event<>());
    }

    public static Event<Unloading> unloading(String modId) {
        return UNLOADING.computeIfAbsent(modId, id -> new Event<>());
    }

    @FunctionalInterface
    public interface Loading {
        void onModConfigLoading(ModConfig config);
    }

    @FunctionalInterface
    public interface Reloading {
        void onModConfigReloading(ModConfig config);
    }

    @FunctionalInterface
    public interface Unloading {
        void onModConfigUnloading(ModConfig config);
    }
}
