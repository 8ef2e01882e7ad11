/*
 * Connects the mod's animals to NeoForge natural spawning: it registers the biome modifier codec
 * and replaces the spawn placement rule for fourteen entity types. It also supplies the species
 * lookups that ConfiguredSpawnBiomeModifier uses. The codec entry is queued in a static block, and
 * register(bus) attaches that deferred register and the placement listener to the bus.
 * checkSpawnRules first checks the per-species config, then runs water or coast checks for four
 * species on natural and chunk-generation spawns. Last, it requires light and a ground block from
 * a per-species tag. The species lists in registerPlacements, isSpecies, entityType and configFor
 * are written out separately and have to stay in step.
 */
package net.jallaro.friendlyanimals.spawning;

import com.mojang.serialization.MapCodec;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NaturalSpawning {
    /**
     * Entries go into the biome modifier serializer registry under the friendlyanimals namespace.
     */
    private static final DeferredRegister<MapCodec<? extends BiomeModifier>> MODIFIERS =
        DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "friendlyanimals");

    static {
        // Runs when the class loads, so the entry is queued before register(bus) attaches
        // MODIFIERS.
        MODIFIERS.register("configured_spawns", () -> ConfiguredSpawnBiomeModifier.CODEC);
    }

    private NaturalSpawning() {
    }

    public static void register(IEventBus bus) {
        // Both the deferred codec entry and the placement listener depend on this bus; neither
        // takes effect until this method runs.
        MODIFIERS.register(bus);
        bus.addListener(NaturalSpawning::registerPlacements);
    }

    /**
     * Every listed type gets the same placement settings. A species missing here gets no placement
     * predicate from this class, even if it is known to isSpecies, entityType and configFor.
     */
    private static void registerPlacements(RegisterSpawnPlacementsEvent event) {
        registerPlacement(event, FriendlyAnimals.CAPYBARA.get());
        registerPlacement(event, FriendlyAnimals.RACCOON.get());
        registerPlacement(event, FriendlyAnimals.RED_PANDA.get());
        registerPlacement(event, FriendlyAnimals.GUNDI.get());
        registerPlacement(event, FriendlyAnimals.BROWN_BEAR.get());
        registerPlacement(event, FriendlyAnimals.SQUIRREL.get());
        registerPlacement(event, FriendlyAnimals.DEER.get());
        registerPlacement(event, FriendlyAnimals.OTTER.get());
        registerPlacement(event, FriendlyAnimals.DUCK.get());
        registerPlacement(event, FriendlyAnimals.SKUNK.get());
        registerPlacement(event, FriendlyAnimals.PENGUIN.get());
        registerPlacement(event, FriendlyAnimals.OWL.get());
        registerPlacement(event, FriendlyAnimals.SEAL.get());
        registerPlacement(event, FriendlyAnimals.OPOSSUM.get());
    }

    private static <T extends Animal> void registerPlacement(
        RegisterSpawnPlacementsEvent event,
        EntityType<T> type
    ) {
        // REPLACE overrides whatever predicate was registered for the type. The
        // MOTION_BLOCKING_NO_LEAVES heightmap places surface spawns beneath leaf canopies rather
        // than on top of them.
        event.register(
            type,
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            NaturalSpawning::checkSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    public static boolean checkSpawnRules(
        EntityType<? extends Animal> type,
        LevelAccessor level,
        EntitySpawnReason reason,
        BlockPos pos,
        RandomSource random
    ) {
        // configFor throws for types outside the mod, so this predicate only works for the
        // fourteen registered types.
        final FriendlyAnimalsConfig.Species config = configFor(type);
        // A disabled species fails here for every spawn reason that reaches this predicate.
        if (!config.isEnabled()) {
            return false;
        }
        // Only NATURAL and CHUNK_GENERATION spawns consult allowsNaturalSpawning; other reasons
        // skip this check and the two terrain checks below.
        if ((reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)
            && !config.allowsNaturalSpawning()) {
            return false;
        }
        // Otters and ducks need surface water near pos, as tested by hasNearbySurfaceWater.
        if (((reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)
            && (type == FriendlyAnimals.OTTER.get() || type == FriendlyAnimals.DUCK.get())
            && !hasNearbySurfaceWater(level, pos))) {
            return false;
        }
        // Penguins and seals accept either nearby surface water or exposed ice.
        if (((reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)
            && (type == FriendlyAnimals.PENGUIN.get() || type == FriendlyAnimals.SEAL.get())
            && !hasNearbyPenguinCoast(level, pos))) {
            return false;
        }
        // Reasons that ignore light skip the brightness test. Otherwise raw brightness at pos with
        // no sky darkening must be 9 or more. The block under pos must be in the species' ground
        // tag, for example friendlyanimals:capybara_spawnable_on for the capybara.
        return (EntitySpawnReason.ignoresLightRequirements(reason) || level.getRawBrightness(pos, 0) > 8)
            && level.getBlockState(pos.below()).is(groundTag(type));
    }

    /** Looks for open water within a radius of 4 blocks and a small vertical range. */
    public static boolean hasNearbySurfaceWater(LevelAccessor level, BlockPos pos) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Keeps a disc of radius 4. For example, (4,0) gives 16 and is kept, while (3,3)
                // gives 18 and is skipped. That leaves 49 columns, and with four heights each, 196
                // positions in all.
                if (dx * dx + dz * dz > 16) {
                    continue;
                }
                // Scans from two blocks below pos up to one block above it.
                for (int dy = -2; dy <= 1; dy++) {
                    final BlockPos p = pos.offset(dx, dy, dz);
                    // hasChunkAt keeps the scan from reading chunks that are not loaded. The test
                    // is on the fluid state, so flowing water and waterlogged blocks also count.
                    // Air is required directly above, so fully submerged water does not count.
                    if (level.hasChunkAt(p)
                        && level.getFluidState(p).is(FluidTags.WATER)
                        && level.getBlockState(p.above()).isAir()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Like {@link #hasNearbySurfaceWater}, but exposed ice also counts as coast. */
    public static boolean hasNearbyPenguinCoast(LevelAccessor level, BlockPos pos) {
        // The water check runs first; the ice scan below only runs when no surface water was
        // found.
        if (hasNearbySurfaceWater(level, pos)) {
            return true;
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                if (dx * dx + dz * dz > 16) {
                    continue;
                }
                for (int dy = -2; dy <= 1; dy++) {
                    final BlockPos p = pos.offset(dx, dy, dz);
                    // Uses the same disc and height range as the water scan, but tests for blocks
                    // in BlockTags.ICE with air above.
                    if (level.hasChunkAt(p)
                        && level.getBlockState(p).is(BlockTags.ICE)
                        && level.getBlockState(p.above()).isAir()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static TagKey<Block> groundTag(EntityType<?> type) {
        // The tag id is built from the entity's registry path under the fixed friendlyanimals
        // namespace, so red_panda maps to friendlyanimals:red_panda_spawnable_on. A new key is
        // created on each call.
        return TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath(
                "friendlyanimals",
                BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + "_spawnable_on"
            )
        );
    }

    public static boolean isSpecies(String id) {
        // Matching is exact and case-sensitive. A null id throws from the String switch instead of
        // returning false.
        return switch (id) {
            case "capybara", "raccoon", "red_panda", "gundi", "brown_bear", "squirrel", "deer", "otter", "duck", "skunk", "penguin", "owl", "seal", "opossum" -> true;
            default -> false;
        };
    }

    public static EntityType<? extends Animal> entityType(String id) {
        // Any id outside the fourteen throws. The codec validates ids with isSpecies first, so
        // decoded modifiers never reach the default branch.
        return switch (id) {
            case "capybara" -> FriendlyAnimals.CAPYBARA.get();
            case "raccoon" -> FriendlyAnimals.RACCOON.get();
            case "red_panda" -> FriendlyAnimals.RED_PANDA.get();
            case "gundi" -> FriendlyAnimals.GUNDI.get();
            case "brown_bear" -> FriendlyAnimals.BROWN_BEAR.get();
            case "squirrel" -> FriendlyAnimals.SQUIRREL.get();
            case "deer" -> FriendlyAnimals.DEER.get();
            case "otter" -> FriendlyAnimals.OTTER.get();
            case "duck" -> FriendlyAnimals.DUCK.get();
            case "skunk" -> FriendlyAnimals.SKUNK.get();
            case "penguin" -> FriendlyAnimals.PENGUIN.get();
            case "owl" -> FriendlyAnimals.OWL.get();
            case "seal" -> FriendlyAnimals.SEAL.get();
            case "opossum" -> FriendlyAnimals.OPOSSUM.get();
            default -> throw new IllegalArgumentException("Unknown species: " + id);
        };
    }

    public static FriendlyAnimalsConfig.Species configFor(EntityType<?> type) {
        // Types are compared by identity against the registered entries, so the entity registry
        // must already be populated. Any type outside the fourteen reaches the exception at the
        // end.
        if (type == FriendlyAnimals.CAPYBARA.get()) {
            return FriendlyAnimalsConfig.CAPYBARA;
        }
        if (type == FriendlyAnimals.RACCOON.get()) {
            return FriendlyAnimalsConfig.RACCOON;
        }
        if (type == FriendlyAnimals.RED_PANDA.get()) {
            return FriendlyAnimalsConfig.RED_PANDA;
        }
        if (type == FriendlyAnimals.GUNDI.get()) {
            return FriendlyAnimalsConfig.GUNDI;
        }
        if (type == FriendlyAnimals.BROWN_BEAR.get()) {
            return FriendlyAnimalsConfig.BROWN_BEAR;
        }
        if (type == FriendlyAnimals.SQUIRREL.get()) {
            return FriendlyAnimalsConfig.SQUIRREL;
        }
        if (type == FriendlyAnimals.DEER.get()) {
            return FriendlyAnimalsConfig.DEER;
        }
        if (type == FriendlyAnimals.OTTER.get()) {
            return FriendlyAnimalsConfig.OTTER;
        }
        if (type == FriendlyAnimals.DUCK.get()) {
            return FriendlyAnimalsConfig.DUCK;
        }
        if (type == FriendlyAnimals.SKUNK.get()) {
            return FriendlyAnimalsConfig.SKUNK;
        }
        if (type == FriendlyAnimals.PENGUIN.get()) {
            return FriendlyAnimalsConfig.PENGUIN;
        }
        if (type == FriendlyAnimals.OWL.get()) {
            return FriendlyAnimalsConfig.OWL;
        }
        if (type == FriendlyAnimals.SEAL.get()) {
            return FriendlyAnimalsConfig.SEAL;
        }
        if (type == FriendlyAnimals.OPOSSUM.get()) {
            return FriendlyAnimalsConfig.OPOSSUM;
        }
        throw new IllegalArgumentException("Not a Friendly Animals entity: " + type);
    }
}
