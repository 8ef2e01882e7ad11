// Stand-in for Minecraft's FeatureFlagSet: the enabled experimental features (the stand-in has none).
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of() {
        return new FeatureFlagSet(Set.of());
    }
}
