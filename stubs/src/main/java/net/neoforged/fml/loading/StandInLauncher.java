// Stand-in for the mod loader's start (FML with NeoForge, Jade and JEI): loads the mods on the class path as the loader would and prints what was loaded.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagTable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.load.registration.RecipeRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.impl.WailaCommonRegistration;

/**
 * Usage: {@code StandInLauncher CLIENT|DEDICATED_SERVER [runFolder]}. Does the loader's part and no
 * more: constructs the mods, loads their configs, posts the loading events in the loader's order,
 * applies the data pack (tags, biome modifiers), calls the Jade and JEI plugins, and prints one line
 * per registry of what was loaded; then runs the registered game tests, as the game's test server
 * would, and prints those that did not pass and the totals. A JVM starts the game once.
 */
public final class StandInLauncher {
    private static final String MOD_FILE = "META-INF/neoforge.mods.toml";
    private static Game started;

    /** What one start loaded; tests read it. */
    public record Game(Dist dist, Path runFolder, List<ModContainer> mods,
                       Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes,
                       RegisterGameTestsEvent gameTests, List<BiomeModifier> biomeModifiers,
                       WailaCommonRegistration jade, WailaClientRegistration jadeClient,
                       RecipeRegistration jei, Map<EntityType<?>, EntityRenderer<?, ?>> renderers) {
    }

    /** A game test's outcome: the class that declares it, its name, and why it failed (null when it passed). */
    public record GameTestResult(String testClass, String name, String failure) {
    }

    private StandInLauncher() {
    }

    public static void main(String[] args) {
        Dist dist = Dist.valueOf(args.length > 0 ? args[0] : "DEDICATED_SERVER");
        Game game = start(dist, Path.of(args.length > 1 ? args[1] : "run"));
        System.out.println("Started " + dist + " with " + game.mods().stream().map(ModContainer::getModId).toList());
        System.out.println("entity types: " + ids(BuiltInRegistries.ENTITY_TYPE, "minecraft"));
        System.out.println("attributes: " + game.attributes().size() + " entity types");
        System.out.println("items: " + ids(BuiltInRegistries.ITEM, "minecraft"));
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            System.out.println("tab " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + ": " + tab.getDisplayItems().stream()
                    .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList());
        }
        System.out.println("sounds: " + ids(BuiltInRegistries.SOUND_EVENT, "minecraft").size());
        System.out.println("effects: " + ids(BuiltInRegistries.MOB_EFFECT, "minecraft"));
        for (ModContainer mod : game.mods()) {
            for (ModConfig config : mod.getConfigs()) {
                System.out.println("config: " + game.runFolder().resolve("config").resolve(config.getFileName())
                        + " (" + config.getType() + ", loaded " + config.getSpec().isLoaded() + ")");
            }
        }
        System.out.println("biome modifiers: " + game.biomeModifiers().size());
        System.out.println("renderers: " + game.renderers().size());
        System.out.println("jade: " + game.jade().entityDataProviders().size() + " data providers, "
                + game.jadeClient().entityComponentProviders().size() + " tooltip providers");
        System.out.println("jei: " + game.jei().infoPages().size() + " information pages");
        Map<Identifier, FunctionGameTestInstance> tests = game.gameTests().getTests();
        System.out.println("game tests registered: " + tests.size());
        if (tests.isEmpty()) return;
        List<GameTestResult> failed = runGameTests(tests).stream().filter(result -> result.failure() != null).toList();
        failed.forEach(result -> System.out.println(
                "game test failed: " + result.testClass() + " " + result.name() + ": " + result.failure()));
        System.out.println("game tests run: " + tests.size() + ", passed " + (tests.size() - failed.size())
                + ", failed " + failed.size());
    }

    /**
     * Runs each test as the game's test server would: on a fresh level, its randoms seeded from the
     * test's name, with a grass floor (top at the origin's y + 1) where its structure would stand (the
     * structures are not shipped), the test function with a helper, then the level and the test ticked
     * together until the test ends. A throw fails the test.
     */
    public static List<GameTestResult> runGameTests(Map<Identifier, FunctionGameTestInstance> tests) {
        List<GameTestResult> results = new ArrayList<>();
        tests.forEach((id, test) -> {
            RandomSource.SEEDS.setSeed(id.toString().hashCode());
            ServerLevel level = new ServerLevel();
            BlockPos origin = new BlockPos(0, 64, 0);
            for (int x = -8; x <= 32; x++) {
                for (int z = -8; z <= 32; z++) level.setBlock(origin.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
            GameTestInfo info = new GameTestInfo(level, origin, test.info().maxTicks());
            Consumer<GameTestHelper> function = BuiltInRegistries.TEST_FUNCTION.getValue(test.function());
            try {
                function.accept(new GameTestHelper(info));
                while (!info.isDone()) {
                    level.tick();
                    info.tick();
                }
            } catch (RuntimeException | Error thrown) {
                info.fail(thrown);
            }
            Throwable error = info.getError();
            results.add(new GameTestResult(function.getClass().getNestHost().getSimpleName(), id.getPath(),
                    error == null ? null : error instanceof GameTestException ? error.getMessage() : error.toString()));
        });
        return results;
    }

    /** Starts the game once per JVM on the given side; later calls return the same game. */
    public static synchronized Game start(Dist dist, Path runFolder) {
        if (started != null) {
            if (started.dist() != dist) throw new IllegalStateException("Already started on " + started.dist());
            return started;
        }
        List<Path> roots = modRoots();
        List<Class<?>> classes = new ArrayList<>();
        for (Path root : roots) classes.addAll(classesIn(root));

        // Construct: one container and mod bus per mod id, then each @Mod class of this side.
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !List.of(mod.dist()).contains(dist)) continue;
            ModContainer container = containers.computeIfAbsent(mod.value(), id -> {
                ModContainer created = new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build());
                ModList.get().add(created);
                return created;
            });
            construct(type, container, dist);
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(dist)) {
                // A subscriber whose modid is left out gets a null container here, so any listener
                // in it for a mod-bus event fails while it is being registered, whereas FML takes
                // the mod id from the mod file that holds the class.
                subscribe(type, containers.get(subscriber.modid()));
            }
        }
        // Every config is read here right after construction from the run folder's config
        // directory, SERVER ones included, whereas NeoForge loads SERVER configs only when a
        // server starts, from that world's serverconfig directory.
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(runFolder.resolve("config").resolve(config.getFileName()));
            }
        }

        // Registries: entity types first, since spawn egg factories read their type.
        NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.key();
        List<Registry<?>> registries = new ArrayList<>();
        registries.add(BuiltInRegistries.ENTITY_TYPE);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (registry != BuiltInRegistries.ENTITY_TYPE) registries.add(registry);
        }
        for (Registry<?> registry : registries) postToMods(containers, new RegisterEvent(registry.key(), registry));
        EntityAttributeCreationEvent attributes = postToMods(containers, new EntityAttributeCreationEvent());
        postToMods(containers, new RegisterSpawnPlacementsEvent());
        postToMods(containers, new FMLCommonSetupEvent()).runEnqueuedWork();

        RegistryAccess registryAccess = MinecraftServer.standInRegistries();
        CreativeModeTabs.SPAWN_EGGS.identifier();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), false, registryAccess));
        }
        RegisterGameTestsEvent gameTests = postToMods(containers, new RegisterGameTestsEvent());

        // The data pack: tags, then the biome modifiers applied to every biome.
        ResourceManager resources = new ResourceManager.ClassPath();
        Registry<Biome> biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        loadTags(resources, "tags/block", Registries.BLOCK, BuiltInRegistries.BLOCK);
        loadTags(resources, "tags/item", Registries.ITEM, BuiltInRegistries.ITEM);
        loadTags(resources, "tags/entity_type", Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE);
        loadTags(resources, "tags/worldgen/biome", Registries.BIOME, biomes);
        List<BiomeModifier> modifiers = biomeModifiers(resources, registryAccess);
        for (Biome biome : biomes) {
            biome.modifiableBiomeInfo().applyBiomeModifiers(biomes.wrapAsHolder(biome), modifiers, registryAccess);
        }

        // Jade on both sides, its client part and JEI on the client, as those mods call plugins.
        WailaCommonRegistration jade = new WailaCommonRegistration();
        WailaClientRegistration jadeClient = new WailaClientRegistration();
        RecipeRegistration jei = new RecipeRegistration();
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(WailaPlugin.class)) {
                IWailaPlugin plugin = (IWailaPlugin) instantiate(type);
                plugin.register(jade);
                if (dist == Dist.CLIENT) plugin.registerClient(jadeClient);
            }
            // Only registerRecipes is called on a JEI plugin here; JEI itself also calls a
            // plugin's other registration methods, such as registerCategories.
            if (dist == Dist.CLIENT && type.isAnnotationPresent(JeiPlugin.class)) {
                ((IModPlugin) instantiate(type)).registerRecipes(jei);
            }
        }
        if (dist == Dist.CLIENT) {
            postToMods(containers, new EntityRenderersEvent.RegisterRenderers());
            renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(new ItemModelResolver()));
        }
        started = new Game(dist, runFolder, List.copyOf(containers.values()), attributes.getAttributes(), gameTests,
                modifiers, jade, jadeClient, jei, renderers);
        return started;
    }

    /** The class path roots that hold a mod file, as the loader finds mods. */
    private static List<Path> modRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : java.util.Collections.list(StandInLauncher.class.getClassLoader().getResources(MOD_FILE))) {
                if (url.getProtocol().equals("jar")) {
                    String jar = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    FileSystem zip = FileSystems.newFileSystem(Path.of(jar));
                    roots.add(zip.getPath("/"));
                } else {
                    roots.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private static List<Class<?>> classesIn(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            List<Class<?>> classes = new ArrayList<>();
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                if (name.endsWith("module-info") || name.endsWith("package-info")) continue;
                classes.add(Class.forName(name, false, StandInLauncher.class.getClassLoader()));
            }
            return classes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the entry class's constructor, handing in what it asks for by type. */
    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) arguments[i] = container.getEventBus();
            else if (parameters[i] == ModContainer.class) arguments[i] = container;
            else if (parameters[i] == Dist.class) arguments[i] = dist;
            else throw new IllegalStateException(type + " asks for " + parameters[i]);
        }
        try {
            constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + type, e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Static @SubscribeEvent methods: mod-bus events go on the mod's bus, the rest on the game bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> type, ModContainer container) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class eventType = method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? container.getEventBus() : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }

    private static <E extends Event> E postToMods(Map<String, ModContainer> containers, E event) {
        for (ModContainer container : containers.values()) container.getEventBus().post(event);
        return event;
    }

    private static <T> void loadTags(ResourceManager resources, String directory, ResourceKey<? extends Registry<T>> key,
                                     Registry<T> registry) {
        TagLoader<T> loader = new TagLoader<>((id, required) -> Optional.ofNullable(registry.getValue(id)), directory);
        Map<TagKey<?>, Collection<?>> tags = new LinkedHashMap<>();
        loader.build(loader.load(resources)).forEach((id, values) -> tags.put(TagKey.create(key, id), values));
        tags.forEach(TagTable::bind);
    }

    @SuppressWarnings("unchecked")
    private static List<BiomeModifier> biomeModifiers(ResourceManager resources, RegistryAccess registryAccess) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registryAccess);
        List<BiomeModifier> modifiers = new ArrayList<>();
        resources.listResourceStacks("neoforge/biome_modifier", id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            // Each resource of a stack is parsed and added, so a modifier that several packs
            // provide under one name is applied once per pack, whereas a data pack registry such
            // as NeoForge's biome modifiers keeps only the top pack's entry.
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonElement json = JsonParser.parseReader(reader);
                    Identifier type = Identifier.parse(json.getAsJsonObject().get("type").getAsString());
                    MapCodec<? extends BiomeModifier> codec = NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.getValue(type);
                    if (codec == null) throw new IllegalStateException("Unknown biome modifier type " + type + " in " + file);
                    modifiers.add(((MapCodec<BiomeModifier>) codec).codec().parse(ops, json).getOrThrow());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        return modifiers;
    }

    private static Object instantiate(Class<?> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create " + type, e);
        }
    }

    private static List<String> ids(Registry<?> registry, String skippedNamespace) {
        return registry.keySet().stream().filter(id -> !id.getNamespace().equals(skippedNamespace)).map(Identifier::toString).toList();
    }
}
