/*
 * Declares the mod's entity types, spawn eggs and creative tab through deferred registers, then in
 * the constructor attaches those registers, two synced config files and the event listeners to the
 * mod and game event buses. Fourteen species each get an entity type holder and a spawn egg
 * holder. Only the capybara uses its own entity class and attribute builder; the rest share one
 * class that takes a species constant. Holders are empty until registration has run, so every
 * .get() here sits inside a lambda or a listener that is called later. Common setup then wires
 * each egg into dispensers, and the attribute creation event supplies stats for each type.
 */
package net.jallaro.friendlyanimals;

import net.jallaro.friendlyanimals.compat.AnimalCareGameTests;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.config.RaccoonFoodConfig;
import net.jallaro.friendlyanimals.effect.FriendlyAnimalEffects;
import net.jallaro.friendlyanimals.entity.AnimalPersonalityGameTests;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.AnimalTraitsGameTests;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.CapybaraSpawnRules;
import net.jallaro.friendlyanimals.entity.DuckActivityGameTests;
import net.jallaro.friendlyanimals.entity.DuckFamilyGameTests;
import net.jallaro.friendlyanimals.entity.DuckFamilyPanicGameTests;
import net.jallaro.friendlyanimals.entity.DuckFlightGameTests;
import net.jallaro.friendlyanimals.entity.ExpansionAnimalGameTests;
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
 * The annotation value must match the mod id declared in the mod's metadata so the loader can find
 * and construct this class. The loader then passes in the mod event bus and the container used
 * below.
 */
@Mod(FriendlyAnimals.MODID)
public final class FriendlyAnimals {
    /**
     * Namespace for every registry name below, so the capybara entity is stored as
     * friendlyanimals:capybara. The two config file names and the creative tab translation key
     * write the id out as literals instead, so renaming it means changing those strings too.
     */
    public static final String MODID = "friendlyanimals";

    /**
     * These deferred registers only collect factories while the class initialises. The entries are
     * created when the registers are attached to the mod bus in the constructor, and the holders
     * they return cannot be read before then.
     */
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    /**
     * The creative tab needs the generic form with an explicit registry key, because no dedicated
     * helper is used for creative tabs here.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * Capybara is the one type built from its own class, and the factory receives the entity type
     * and level for each new instance. Its box is 0.95 blocks wide and 0.9 tall, with eyes at
     * 0.72. Clients track it within 8 chunks and receive position updates every 3 ticks. The other
     * types repeat the same tracking settings and vary only size and eye height, and each eye
     * height stays below its box height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Capybara>> CAPYBARA = ENTITY_TYPES.registerEntityType(
            "capybara",
            Capybara::new,
            MobCategory.CREATURE,
            builder -> builder.sized(0.95F, 0.9F)
                    .eyeHeight(0.72F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    /**
     * CAPYBARA.get() is called inside the item factory, so it runs when the item register fills,
     * not when this field is initialised. The enabled check is passed as a method reference, so
     * each call reads the config entry at that moment rather than a value fixed at startup.
     */
    public static final DeferredItem<SpeciesSpawnEggItem> CAPYBARA_SPAWN_EGG = ITEMS.registerItem(
            "capybara_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(CAPYBARA.get()),
                    FriendlyAnimalsConfig.CAPYBARA::isEnabled
            )
    );

    /**
     * From here on each species shares FriendlyAnimal and differs only by the AnimalSpecies
     * constant given to the factory. The same constant is used again for that type's attribute
     * entry in registerAttributes, and the matching config entry is used for its egg. Mixing them
     * up would pair one species' body with another species' stats or toggle.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> RACCOON = ENTITY_TYPES.registerEntityType(
            "raccoon",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.RACCOON),
            MobCategory.CREATURE,
            builder -> builder.sized(0.60F, 0.60F)
                    .eyeHeight(0.46F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> RACCOON_SPAWN_EGG = ITEMS.registerItem(
            "raccoon_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(RACCOON.get()),
                    FriendlyAnimalsConfig.RACCOON::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> RED_PANDA = ENTITY_TYPES.registerEntityType(
            "red_panda",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.RED_PANDA),
            MobCategory.CREATURE,
            builder -> builder.sized(0.65F, 0.65F)
                    .eyeHeight(0.50F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> RED_PANDA_SPAWN_EGG = ITEMS.registerItem(
            "red_panda_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(RED_PANDA.get()),
                    FriendlyAnimalsConfig.RED_PANDA::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> GUNDI = ENTITY_TYPES.registerEntityType(
            "gundi",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.GUNDI),
            MobCategory.CREATURE,
            builder -> builder.sized(0.45F, 0.40F)
                    .eyeHeight(0.30F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> GUNDI_SPAWN_EGG = ITEMS.registerItem(
            "gundi_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(GUNDI.get()),
                    FriendlyAnimalsConfig.GUNDI::isEnabled
            )
    );

    /**
     * The brown bear has the largest box here, 1.55 wide and 1.98 tall, so it needs an opening two
     * blocks wide and two high. The gundi, at 0.45 by 0.40, fits through a single-block gap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> BROWN_BEAR = ENTITY_TYPES.registerEntityType(
            "brown_bear",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.BROWN_BEAR),
            MobCategory.CREATURE,
            builder -> builder.sized(1.55F, 1.98F)
                    .eyeHeight(1.50F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> BROWN_BEAR_SPAWN_EGG = ITEMS.registerItem(
            "brown_bear_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(BROWN_BEAR.get()),
                    FriendlyAnimalsConfig.BROWN_BEAR::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> SQUIRREL = ENTITY_TYPES.registerEntityType(
            "squirrel",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.SQUIRREL),
            MobCategory.CREATURE,
            builder -> builder.sized(0.40F, 0.52F)
                    .eyeHeight(0.39F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> SQUIRREL_SPAWN_EGG = ITEMS.registerItem(
            "squirrel_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(SQUIRREL.get()),
                    FriendlyAnimalsConfig.SQUIRREL::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> DEER = ENTITY_TYPES.registerEntityType(
            "deer",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.DEER),
            MobCategory.CREATURE,
            builder -> builder.sized(0.80F, 1.72F)
                    .eyeHeight(1.43F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> DEER_SPAWN_EGG = ITEMS.registerItem(
            "deer_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(DEER.get()),
                    FriendlyAnimalsConfig.DEER::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> OTTER = ENTITY_TYPES.registerEntityType(
            "otter",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.OTTER),
            MobCategory.CREATURE,
            builder -> builder.sized(0.52F, 0.48F)
                    .eyeHeight(0.36F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> OTTER_SPAWN_EGG = ITEMS.registerItem(
            "otter_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(OTTER.get()),
                    FriendlyAnimalsConfig.OTTER::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> DUCK = ENTITY_TYPES.registerEntityType(
            "duck",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.DUCK),
            MobCategory.CREATURE,
            builder -> builder.sized(0.46F, 0.65F)
                    .eyeHeight(0.51F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> DUCK_SPAWN_EGG = ITEMS.registerItem(
            "duck_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(DUCK.get()),
                    FriendlyAnimalsConfig.DUCK::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> SKUNK = ENTITY_TYPES.registerEntityType(
            "skunk",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.SKUNK),
            MobCategory.CREATURE,
            builder -> builder.sized(0.48F, 0.48F)
                    .eyeHeight(0.35F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> SKUNK_SPAWN_EGG = ITEMS.registerItem(
            "skunk_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(SKUNK.get()),
                    FriendlyAnimalsConfig.SKUNK::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> PENGUIN = ENTITY_TYPES.registerEntityType(
            "penguin",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.PENGUIN),
            MobCategory.CREATURE,
            builder -> builder.sized(0.62F, 1.05F)
                    .eyeHeight(0.87F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> PENGUIN_SPAWN_EGG = ITEMS.registerItem(
            "penguin_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(PENGUIN.get()),
                    FriendlyAnimalsConfig.PENGUIN::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> OWL = ENTITY_TYPES.registerEntityType(
            "owl",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.OWL),
            MobCategory.CREATURE,
            builder -> builder.sized(0.76F, 1.20F)
                    .eyeHeight(1.02F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> OWL_SPAWN_EGG = ITEMS.registerItem(
            "owl_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(OWL.get()),
                    FriendlyAnimalsConfig.OWL::isEnabled
            )
    );

    /**
     * The seal box is wider than it is tall (1.10 by 0.86), so it can pass under a one-block
     * ceiling but not through a one-block-wide gap.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> SEAL = ENTITY_TYPES.registerEntityType(
            "seal",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.SEAL),
            MobCategory.CREATURE,
            builder -> builder.sized(1.10F, 0.86F)
                    .eyeHeight(0.69F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> SEAL_SPAWN_EGG = ITEMS.registerItem(
            "seal_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(SEAL.get()),
                    FriendlyAnimalsConfig.SEAL::isEnabled
            )
    );

    public static final DeferredHolder<EntityType<?>, EntityType<FriendlyAnimal>> OPOSSUM = ENTITY_TYPES.registerEntityType(
            "opossum",
            (type, level) -> new FriendlyAnimal(type, level, AnimalSpecies.OPOSSUM),
            MobCategory.CREATURE,
            builder -> builder.sized(0.60F, 0.64F)
                    .eyeHeight(0.43F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
    );

    public static final DeferredItem<SpeciesSpawnEggItem> OPOSSUM_SPAWN_EGG = ITEMS.registerItem(
            "opossum_spawn_egg",
            properties -> new SpeciesSpawnEggItem(
                    properties.spawnEgg(OPOSSUM.get()),
                    FriendlyAnimalsConfig.OPOSSUM::isEnabled
            )
    );

    /**
     * This tab is placed after the vanilla spawn egg tab by withTabsBefore. The icon and contents
     * are given as lambdas, so they are evaluated only when the tab is built, after the item
     * holders have been filled.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FRIENDLY_ANIMALS_TAB = CREATIVE_MODE_TABS.register(
            "friendly_animals",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.friendlyanimals"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> CAPYBARA_SPAWN_EGG.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in the order they are accepted here, which
                        // differs from the order the types are registered above.
                        output.accept(CAPYBARA_SPAWN_EGG.get());
                        output.accept(RACCOON_SPAWN_EGG.get());
                        output.accept(RED_PANDA_SPAWN_EGG.get());
                        output.accept(GUNDI_SPAWN_EGG.get());
                        output.accept(BROWN_BEAR_SPAWN_EGG.get());
                        output.accept(DEER_SPAWN_EGG.get());
                        output.accept(OTTER_SPAWN_EGG.get());
                        output.accept(DUCK_SPAWN_EGG.get());
                        output.accept(SKUNK_SPAWN_EGG.get());
                        output.accept(OWL_SPAWN_EGG.get());
                        output.accept(SEAL_SPAWN_EGG.get());
                        output.accept(OPOSSUM_SPAWN_EGG.get());
                        output.accept(PENGUIN_SPAWN_EGG.get());
                    })
                    .build()
    );

    /**
     * The loader runs this once when it constructs the mod. The configs are registered first, then
     * the three deferred registers are attached so their entries are created during registration,
     * and then the listeners are added. Registration has not happened yet at this point, so no
     * holder's value may be read here.
     */
    public FriendlyAnimals(IEventBus modEventBus, ModContainer container) {
        // SYNCED configs are loaded on the server and sent to joining clients, so both sides see
        // the same species enable flags. The main spec and the raccoon food spec are kept in
        // separate files.
        container.registerConfig(ModConfig.Type.SYNCED, FriendlyAnimalsConfig.SPEC, "friendlyanimals-server.toml");
        container.registerConfig(ModConfig.Type.SYNCED, RaccoonFoodConfig.SPEC,
                "friendlyanimals-raccoon-food-server.toml");
        // If a register is not attached to the mod bus, it never fires, and any get() on its
        // holders fails.
        ENTITY_TYPES.register(modEventBus);
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // Setup, attribute creation and creative tab listeners go on the mod bus because those are
        // lifecycle and registration events. The spawn handlers go on the game bus, where spawn
        // placement, finalize spawn and level join events are posted.
        modEventBus.addListener(FriendlyAnimals::commonSetup);
        modEventBus.addListener(FriendlyAnimals::registerAttributes);
        // A listener added by method reference is called for every event of its parameter type. So
        // both the capybara rule class and the shared species rule class receive each of these
        // three events, and each pair is subscribed in the same order.
        NeoForge.EVENT_BUS.addListener(CapybaraSpawnRules::onSpawnPlacement);
        NeoForge.EVENT_BUS.addListener(CapybaraSpawnRules::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(CapybaraSpawnRules::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(SpeciesSpawnRules::onSpawnPlacement);
        NeoForge.EVENT_BUS.addListener(SpeciesSpawnRules::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(SpeciesSpawnRules::onEntityJoinLevel);
        modEventBus.addListener(FriendlyAnimals::addCreativeItems);
        // This receives the mod bus in the same way as the sound, effect and test helpers further
        // down.
        NaturalSpawning.register(modEventBus);
        // Apart from the one guarded call below, each of these test register calls runs on every
        // launch.
        CapybaraGameTests.register(modEventBus);
        DefaultReleaseGameTests.register(modEventBus);
        NamedAnimalCareGameTests.register(modEventBus);
        // Boolean.getBoolean reads a JVM system property, not a config value. It is true only when
        // the game is started with -Dfriendlyanimals.gametests=true, with the value matched
        // case-insensitively. By default the local population tests are therefore not registered.
        if (Boolean.getBoolean("friendlyanimals.gametests")) {
            LocalAnimalPopulationGameTests.register(modEventBus);
        }
        ExpansionAnimalGameTests.register(modEventBus);
        AnimalPersonalityGameTests.register(modEventBus);
        AnimalTraitsGameTests.register(modEventBus);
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
        FriendlyAnimalEffects.register(modEventBus);
        NaturalSpawnGameTests.register(modEventBus);
    }

    /**
     * enqueueWork defers each task so it runs on the main thread after the parallel setup phase.
     * This matters because DispenserBlock keeps its behaviours in a plain map that is not meant
     * for concurrent writes. Each of the fourteen eggs is mapped to the behaviour returned by its
     * own dispenserBehavior(). The tasks use distinct keys, so their order carries no meaning, but
     * a later registration for the same item would replace this one.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                OPOSSUM_SPAWN_EGG.get(),
                OPOSSUM_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                SEAL_SPAWN_EGG.get(),
                SEAL_SPAWN_EGG.get().dispenserBehavior()
        ));
        event.enqueueWork(() -> DispenserBlock.registerBehavior(
                OWL_SPAWN_EGG.get(),
                OWL_SPAWN_EGG.get().dispenserBehavior()
        ));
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
     * Every living entity type needs an attribute supplier put here before instances of it can be
     * created, and the fourteen types each have exactly one entry. Capybara builds its supplier
     * from Capybara.createAttributes(). The others pass their species constant so that one shared
     * builder can return values for each species.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(OPOSSUM.get(), FriendlyAnimal.createAttributes(AnimalSpecies.OPOSSUM).build());
        event.put(SEAL.get(), FriendlyAnimal.createAttributes(AnimalSpecies.SEAL).build());
        event.put(OWL.get(), FriendlyAnimal.createAttributes(AnimalSpecies.OWL).build());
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
     * This event fires once for each creative tab, so the key check adds these eggs only to the
     * vanilla spawn egg tab, in addition to the mod's own tab. The == comparison works because
     * resource keys are interned, which makes equal keys the same object.
     */
    private static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(CAPYBARA_SPAWN_EGG);
            event.accept(RACCOON_SPAWN_EGG);
            event.accept(RED_PANDA_SPAWN_EGG);
            event.accept(GUNDI_SPAWN_EGG);
            event.accept(BROWN_BEAR_SPAWN_EGG);
            event.accept(DEER_SPAWN_EGG);
            event.accept(OTTER_SPAWN_EGG);
            event.accept(DUCK_SPAWN_EGG);
            event.accept(SKUNK_SPAWN_EGG);
            event.accept(OWL_SPAWN_EGG);
            event.accept(SEAL_SPAWN_EGG);
            event.accept(OPOSSUM_SPAWN_EGG);
            event.accept(PENGUIN_SPAWN_EGG);
        }
    }
}
