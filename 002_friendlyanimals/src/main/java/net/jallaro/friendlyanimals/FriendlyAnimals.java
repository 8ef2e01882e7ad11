/*
 * Registers the mod's creature entity types, a spawn egg item for each, and a creative tab through
 * deferred registers, then wires them into NeoForge when the mod is constructed. Each species gets
 * a pair of holders: an entity type whose factory builds a Capybara or a FriendlyAnimal bound to
 * an AnimalSpecies constant, and a spawn egg that looks up that type lazily. The constructor
 * registers two config specs and attaches the three registers to the mod event bus. It splits its
 * listeners between the mod bus (setup, attributes, tab contents) and the game bus (spawn
 * placement, finalize and join hooks). The static holders only resolve after the registry events
 * fire, so every .get() sits inside a lambda or a listener that runs later.
 */
package net.jallaro.friendlyanimals;

import net.jallaro.friendlyanimals.compat.AnimalCareGameTests;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.CapybaraSpawnRules;
import net.jallaro.friendlyanimals.entity.DuckActivityGameTests;
import net.jallaro.friendlyanimals.entity.DuckFamilyGameTests;
import net.jallaro.friendlyanimals.entity.DuckFamilyPanicGameTests;
import net.jallaro.friendlyanimals.entity.DuckFlightGameTests;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.jallaro.friendlyanimals.entity.LocalAnimalPopulationGameTests;
import net.jallaro.friendlyanimals.entity.SpeciesSpawnRules;
import net.jallaro.friendlyanimals.item.SpeciesSpawnEggItem;
import net.jallaro.friendlyanimals.sound.FriendlyAnimalSounds;
import net.jallaro.friendlyanimals.spawning.NaturalSpawning;
import net.jallaro.friendlyanimals.testing.CapybaraGameTests;
import net.jallaro.friendlyanimals.testing.DefaultReleaseGameTests;
import net.jallaro.friendlyanimals.testing.DuckSurfaceGameTests;
import net.jallaro.friendlyanimals.testing.DuckSurfaceGuardGameTests;
import net.jallaro.friendlyanimals.testing.ExpansionGameTests;
import net.jallaro.friendlyanimals.testing.NamedAnimalCareGameTests;
import net.jallaro.friendlyanimals.testing.NaturalSpawnGameTests;
import net.jallaro.friendlyanimals.testing.OtterRestRecoveryGameTests;
import net.jallaro.friendlyanimals.testing.OtterSurfaceGameTests;
import net.jallaro.friendlyanimals.testing.RaccoonOfferingGameTests;
import net.jallaro.friendlyanimals.testing.SkunkRestRecoveryGameTests;
import net.jallaro.friendlyanimals.testing.SpeciesGameTests;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.DispenserBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entry point that NeoForge finds through the annotation and constructs once with the mod bus and
 * container; the class holds only static registry state and listener methods.
 */
@Mod(FriendlyAnimals.MODID)
public final class FriendlyAnimals {
    /**
     * Must match the id in the annotation and the mod metadata; it is also the registry namespace,
     * so the capybara type below becomes friendlyanimals:capybara.
     */
    public static final String MODID = "friendlyanimals";

    /**
     * The three deferred registers only collect entries here; nothing is registered until each is
     * attached to the mod bus in the constructor.
     */
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    /**
     * Uses the generic create form because there is no specialised register helper for creative
     * tabs, unlike entities and items above.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * Capybara is the only species with its own entity class and attribute builder; the others
     * share FriendlyAnimal. Sizes are width then height in blocks, so this hitbox is 0.95 wide and
     * 0.9 tall, with eyes at 0.72. A tracking range of 8 chunks (128 blocks) and an update
     * interval of 3 ticks are repeated for every species.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Capybara>> CAPYBARA =
            ENTITY_TYPES.registerEntityType(
                    "capybara",
                    Capybara::new,
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.95F, 0.9F).eyeHeight(0.72F).clientTrackingRange(8).updateInterval(3)
            );

    /**
     * CAPYBARA.get() sits inside the item factory, so it resolves when items are registered rather
     * than when this class loads. The egg also gets a reference to the species' isEnabled check
     * from the server config.
     */
    public static final DeferredItem<SpeciesSpawnEggItem> CAPYBARA_SPAWN_EGG = ITEMS.registerItem(
            "capybara_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(CAPYBARA.get()), FriendlyAnimalsConfig.CAPYBARA::isEnabled)
    );

    /**
     * The factory lambda fixes the AnimalSpecies for every entity this type creates, so one
     * FriendlyAnimal class serves many registered types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> RACCOON =
            ENTITY_TYPES.registerEntityType(
                    "raccoon",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.RACCOON),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.6F, 0.6F).eyeHeight(0.46F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> RACCOON_SPAWN_EGG = ITEMS.registerItem(
            "raccoon_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(RACCOON.get()), FriendlyAnimalsConfig.RACCOON::isEnabled)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> RED_PANDA =
            ENTITY_TYPES.registerEntityType(
                    "red_panda",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.RED_PANDA),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.65F, 0.65F).eyeHeight(0.5F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> RED_PANDA_SPAWN_EGG = ITEMS.registerItem(
            "red_panda_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(RED_PANDA.get()), FriendlyAnimalsConfig.RED_PANDA::isEnabled)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> GUNDI =
            ENTITY_TYPES.registerEntityType(
                    "gundi",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.GUNDI),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.45F, 0.4F).eyeHeight(0.3F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> GUNDI_SPAWN_EGG = ITEMS.registerItem(
            "gundi_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(GUNDI.get()), FriendlyAnimalsConfig.GUNDI::isEnabled)
    );

    /**
     * The largest hitbox here at 1.55 by 1.98 blocks; changing it affects where the type fits when
     * spawned.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> BROWN_BEAR =
            ENTITY_TYPES.registerEntityType(
                    "brown_bear",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.BROWN_BEAR),
                    MobCategory.CREATURE,
                    builder -> builder.sized(1.55F, 1.98F).eyeHeight(1.5F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> BROWN_BEAR_SPAWN_EGG = ITEMS.registerItem(
            "brown_bear_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(BROWN_BEAR.get()), FriendlyAnimalsConfig.BROWN_BEAR::isEnabled)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> SQUIRREL =
            ENTITY_TYPES.registerEntityType(
                    "squirrel",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.SQUIRREL),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.4F, 0.52F).eyeHeight(0.39F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> SQUIRREL_SPAWN_EGG = ITEMS.registerItem(
            "squirrel_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(SQUIRREL.get()), FriendlyAnimalsConfig.SQUIRREL::isEnabled)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> DEER =
            ENTITY_TYPES.registerEntityType(
                    "deer",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.DEER),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.8F, 1.72F).eyeHeight(1.43F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> DEER_SPAWN_EGG = ITEMS.registerItem(
            "deer_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(DEER.get()), FriendlyAnimalsConfig.DEER::isEnabled)
    );

    /**
     * Each remaining species repeats the same pattern: a type tied to its AnimalSpecies constant,
     * then an egg bound to that type and to its own config flag.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> OTTER =
            ENTITY_TYPES.registerEntityType(
                    "otter",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.OTTER),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.52F, 0.48F).eyeHeight(0.36F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> OTTER_SPAWN_EGG = ITEMS.registerItem(
            "otter_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(OTTER.get()), FriendlyAnimalsConfig.OTTER::isEnabled)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> DUCK =
            ENTITY_TYPES.registerEntityType(
                    "duck",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.DUCK),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.46F, 0.65F).eyeHeight(0.51F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> DUCK_SPAWN_EGG = ITEMS.registerItem(
            "duck_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(DUCK.get()), FriendlyAnimalsConfig.DUCK::isEnabled)
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> SKUNK =
            ENTITY_TYPES.registerEntityType(
                    "skunk",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.SKUNK),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.48F, 0.48F).eyeHeight(0.35F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> SKUNK_SPAWN_EGG = ITEMS.registerItem(
            "skunk_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(SKUNK.get()), FriendlyAnimalsConfig.SKUNK::isEnabled)
    );

    /**
     * Sizes are in blocks and eye height stays below the hitbox height, 0.87 of 1.05 here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> PENGUIN =
            ENTITY_TYPES.registerEntityType(
                    "penguin",
                    (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.PENGUIN),
                    MobCategory.CREATURE,
                    builder -> builder.sized(0.62F, 1.05F).eyeHeight(0.87F).clientTrackingRange(8).updateInterval(3)
            );

    public static final DeferredItem<SpeciesSpawnEggItem> PENGUIN_SPAWN_EGG = ITEMS.registerItem(
            "penguin_spawn_egg",
            properties -> new SpeciesSpawnEggItem(properties.spawnEgg(PENGUIN.get()), FriendlyAnimalsConfig.PENGUIN::isEnabled)
    );

    /**
     * Ordered after the vanilla spawn egg tab. The icon is a supplier, so the egg item is only
     * looked up when the tab is drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FRIENDLY_ANIMALS_TAB =
            CREATIVE_MODE_TABS.register(
                    "friendly_animals",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.friendlyanimals"))
                            .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                            .icon(() -> CAPYBARA_SPAWN_EGG.get().getDefaultInstance())
                            .displayItems((parameters, output) -> {
                                // The order of these accept calls is the order the eggs appear in
                                // the tab.
                                output.accept(CAPYBARA_SPAWN_EGG.get());
                                output.accept(RACCOON_SPAWN_EGG.get());
                                output.accept(RED_PANDA_SPAWN_EGG.get());
                                output.accept(GUNDI_SPAWN_EGG.get());
                                output.accept(BROWN_BEAR_SPAWN_EGG.get());
                                output.accept(DEER_SPAWN_EGG.get());
                                output.accept(OTTER_SPAWN_EGG.get());
                                output.accept(DUCK_SPAWN_EGG.get());
                                output.accept(SKUNK_SPAWN_EGG.get());
                                output.accept(PENGUIN_SPAWN_EGG.get());
                            })
                            .build()
            );

    /**
     * NeoForge passes the mod-specific event bus and container; registrations must happen here,
     * before the registry events fire.
     */
    public FriendlyAnimals(IEventBus modEventBus, ModContainer container) {
        // Two separate SYNCED specs with their own file names: general species settings and
        // raccoon food settings.
        container.registerConfig(ModConfig.Type.SYNCED, FriendlyAnimalsConfig.SPEC, "friendlyanimals-server.toml");
        container.registerConfig(ModConfig.Type.SYNCED, RaccoonFoodConfig.SPEC, "friendlyanimals-raccoon-food-server.toml");
        // Attaching each register subscribes it to the registry events; without this the holders
        // above would never resolve.
        ENTITY_TYPES.register(modEventBus);
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // Lifecycle, attribute and tab-content events are fired on the mod bus, so their listeners
        // go here.
        modEventBus.addListener(FriendlyAnimals::commonSetup);
        modEventBus.addListener(FriendlyAnimals::registerAttributes);
        // Spawn placement, finalize spawn and entity join events are game events, so these go on
        // the global NeoForge bus. Capybara and the other species each have their own rule class.
        NeoForge.EVENT_BUS.addListener(CapybaraSpawnRules::onSpawnPlacement);
        NeoForge.EVENT_BUS.addListener(CapybaraSpawnRules::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(CapybaraSpawnRules::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(SpeciesSpawnRules::onSpawnPlacement);
        NeoForge.EVENT_BUS.addListener(SpeciesSpawnRules::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(SpeciesSpawnRules::onEntityJoinLevel);
        modEventBus.addListener(FriendlyAnimals::addCreativeItems);
        // Natural spawning and the game test classes register their own listeners on the mod bus.
        NaturalSpawning.register(modEventBus);
        CapybaraGameTests.register(modEventBus);
        DefaultReleaseGameTests.register(modEventBus);
        NamedAnimalCareGameTests.register(modEventBus);
        // Boolean.getBoolean reads a JVM system property and is true only for the text "true",
        // ignoring case, for example with -Dfriendlyanimals.gametests=true. Only this test class
        // depends on it.
        if (Boolean.getBoolean("friendlyanimals.gametests")) {
            LocalAnimalPopulationGameTests.register(modEventBus);
        }
        SpeciesGameTests.register(modEventBus);
        ExpansionGameTests.register(modEventBus);
        OtterSurfaceGameTests.register(modEventBus);
        DuckSurfaceGameTests.register(modEventBus);
        DuckSurfaceGuardGameTests.register(modEventBus);
        DuckFamilyGameTests.register(modEventBus);
        DuckFamilyPanicGameTests.register(modEventBus);
        DuckActivityGameTests.register(modEventBus);
        DuckFlightGameTests.register(modEventBus);
        OtterRestRecoveryGameTests.register(modEventBus);
        SkunkRestRecoveryGameTests.register(modEventBus);
        AnimalCareGameTests.register(modEventBus);
        RaccoonOfferingGameTests.register(modEventBus);
        FriendlyAnimalSounds.register(modEventBus);
        NaturalSpawnGameTests.register(modEventBus);
    }

    /**
     * Registers a dispenser behaviour for each of the eleven spawn eggs, taken from the egg's own
     * dispenserBehavior().
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers each registration to run in order on the main thread, rather than on
        // the parallel setup worker where other mods run.
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                CAPYBARA_SPAWN_EGG.get(),
                CAPYBARA_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                RACCOON_SPAWN_EGG.get(),
                RACCOON_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                RED_PANDA_SPAWN_EGG.get(),
                RED_PANDA_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                GUNDI_SPAWN_EGG.get(),
                GUNDI_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                BROWN_BEAR_SPAWN_EGG.get(),
                BROWN_BEAR_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                SQUIRREL_SPAWN_EGG.get(),
                SQUIRREL_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                DEER_SPAWN_EGG.get(),
                DEER_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                OTTER_SPAWN_EGG.get(),
                OTTER_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                DUCK_SPAWN_EGG.get(),
                DUCK_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                SKUNK_SPAWN_EGG.get(),
                SKUNK_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                PENGUIN_SPAWN_EGG.get(),
                PENGUIN_SPAWN_EGG.get().dispenserBehavior()
        ));
    }

    /**
     * Every living entity type needs an attribute set before it can spawn; a type left out here
     * has no attributes when created.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // Capybara builds its attributes from its own class, while every other type passes its
        // species to the shared FriendlyAnimal builder.
        event.put(CAPYBARA.get(), Capybara.createAttributes().build());
        event.put(RACCOON.get(), FriendlyAnimal.createAttributes(AnimalSpecies.RACCOON).build());
        event.put(RED_PANDA.get(), FriendlyAnimal.createAttributes(AnimalSpecies.RED_PANDA).build());
        event.put(GUNDI.get(), FriendlyAnimal.createAttributes(AnimalSpecies.GUNDI).build());
        event.put(BROWN_BEAR.get(), FriendlyAnimal.createAttributes(AnimalSpecies.BROWN_BEAR).build());
        event.put(SQUIRREL.get(), FriendlyAnimal.createAttributes(AnimalSpecies.SQUIRREL).build());
        event.put(DEER.get(), FriendlyAnimal.createAttributes(AnimalSpecies.DEER).build());
        event.put(OTTER.get(), FriendlyAnimal.createAttributes(AnimalSpecies.OTTER).build());
        event.put(DUCK.get(), FriendlyAnimal.createAttributes(AnimalSpecies.DUCK).build());
        event.put(SKUNK.get(), FriendlyAnimal.createAttributes(AnimalSpecies.SKUNK).build());
        event.put(PENGUIN.get(), FriendlyAnimal.createAttributes(AnimalSpecies.PENGUIN).build());
    }

    /**
     * Adds the eggs to the vanilla spawn egg tab as well as to the mod's own tab.
     */
    private static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Reference comparison works because vanilla tab keys are shared constants and resource
        // keys are interned.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            // Passing the DeferredItem holder works because the event accepts any item-like and
            // resolves it when the tab contents are built.
            event.accept(CAPYBARA_SPAWN_EGG);
            event.accept(RACCOON_SPAWN_EGG);
            event.accept(RED_PANDA_SPAWN_EGG);
            event.accept(GUNDI_SPAWN_EGG);
            event.accept(BROWN_BEAR_SPAWN_EGG);
            event.accept(DEER_SPAWN_EGG);
            event.accept(OTTER_SPAWN_EGG);
            event.accept(DUCK_SPAWN_EGG);
            event.accept(SKUNK_SPAWN_EGG);
            event.accept(PENGUIN_SPAWN_EGG);
        }
    }
}
