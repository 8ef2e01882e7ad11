// Stand-in for FML's ModList: the mods the stand-in launcher has loaded.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader once a mod's container exists. */
    public synchronized void add(ModContainer container) {
        if (!isLoaded(container.getModId())) mods.add(container);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }

    public synchronized List<ModContainer> getMods() {
        return List.copyOf(mods);
    }
}
