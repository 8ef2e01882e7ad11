// Stand-in for FML's ModConfig: one registered config spec with its type and file name.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    /** When a config is loaded and whether it is sent to clients. */
    public enum Type {
        SYNCED
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String fileName, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }
}
