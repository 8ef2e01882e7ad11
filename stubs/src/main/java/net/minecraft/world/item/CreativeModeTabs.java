// Stand-in for Minecraft's CreativeModeTabs: keys of the vanilla creative tabs; registers the Spawn Eggs tab.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("spawn_eggs"));

    static {
        // The stand-in host has no vanilla spawn eggs, so the vanilla tab's own list is empty;
        // mods add theirs on BuildCreativeModeTabContentsEvent.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SPAWN_EGGS.identifier(),
                CreativeModeTab.builder().title(Component.translatable("itemGroup.spawnEggs")).build());
    }

    private CreativeModeTabs() {
    }
}
