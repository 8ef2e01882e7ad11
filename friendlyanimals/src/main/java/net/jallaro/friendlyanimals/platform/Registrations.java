/*
 * Registers creative tabs, items and entity types straight into the built-in registries under the
 * friendlyanimals namespace. Each register method builds and registers its object at once. It
 * returns a Supplier that only hands back that registered instance, so callers get a supplier even
 * though registration is not deferred. Every id comes from id(), so registry names and keys stay
 * consistent.
 */
package net.jallaro.friendlyanimals.platform;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/** Registers mod content in the vanilla registries. */
public final class Registrations {
    /**
     * For example, id("capybara") gives friendlyanimals:capybara.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("friendlyanimals", path);
    }

    public static final class Tabs {
        public Supplier<CreativeModeTab> register(String path, Supplier<CreativeModeTab> tab) {
            // tab.get() is called exactly once here and the passed supplier is not kept.
            CreativeModeTab registered = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id(path), tab.get());
            return () -> registered;
        }
    }

    public static final class Items {
        public <T extends Item> Supplier<T> registerItem(String path, Function<Item.Properties, T> factory) {
            T registered = Registry.register(BuiltInRegistries.ITEM, id(path),
                    factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(path)))));
            return () -> registered;
        }
    }

    public static final class Entities {
        public <T extends Entity> Supplier<EntityType<T>> registerEntityType(String path,
                                                                             EntityType.EntityFactory<T> factory,
                                                                             MobCategory category,
                                                                             Consumer<EntityType.Builder<T>> builder) {
            EntityType.Builder<T> typeBuilder = EntityType.Builder.of(factory, category);
            // The caller's consumer configures the builder before it is built with a key that
            // matches the registered id.
            builder.accept(typeBuilder);
            EntityType<T> registered = Registry.register(BuiltInRegistries.ENTITY_TYPE, id(path),
                    typeBuilder.build(ResourceKey.create(Registries.ENTITY_TYPE, id(path))));
            return () -> registered;
        }
    }
}
