// Stand-in for Minecraft's Blocks: every vanilla block the mod names, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagTable;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STONE = register("stone", solid());
    public static final Block GRASS_BLOCK = register("grass_block", solid());
    public static final Block DIRT = register("dirt", solid());
    public static final Block COARSE_DIRT = register("coarse_dirt", solid());
    public static final Block PODZOL = register("podzol", solid());
    public static final Block MUD = register("mud", solid());
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", solid());
    public static final Block CLAY = register("clay", solid());
    public static final Block SAND = register("sand", solid());
    public static final Block RED_SAND = register("red_sand", solid());
    public static final Block GRAVEL = register("gravel", solid());
    public static final Block BEDROCK = register("bedrock", solid());
    public static final Block NETHERRACK = register("netherrack", solid());
    public static final Block TERRACOTTA = register("terracotta", solid());
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", solid());
    public static final Block OAK_PLANKS = register("oak_planks", solid());
    public static final Block OAK_LOG = register("oak_log", solid());
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Block.Properties.of().leaves()));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().transparent()));
    public static final Block SNOW_BLOCK = register("snow_block", solid());
    /**
     * Powder snow never collides here, while in Minecraft its collision depends on the entity,
     * such as one wearing leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Block.Properties.of().noCollision()));
    public static final Block ICE = register("ice", new Block(Block.Properties.of().transparent()));
    public static final Block PACKED_ICE = register("packed_ice", solid());
    public static final Block BLUE_ICE = register("blue_ice", solid());
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Block.Properties.of().burning()));
    /**
     * The slab has no type property here, so it is always a bottom half.
     */
    public static final Block STONE_SLAB = register("stone_slab",
            new Block(Block.Properties.of().shape(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 0.5D, 1.0D))));
    /**
     * Only the centre post is modelled, whereas Minecraft's fence adds arms toward connected
     * neighbours through its state properties.
     */
    public static final Block OAK_FENCE = register("oak_fence",
            new Block(Block.Properties.of().shape(new AABB(0.375D, 0.0D, 0.375D, 0.625D, 1.5D, 0.625D))));
    public static final Block FIRE = register("fire", new Block(Block.Properties.of().noCollision().burning()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Block.Properties.of().noCollision().burning()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Block.Properties.of()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Block.Properties.of().burning()));
    public static final Block BUBBLE_COLUMN = register("bubble_column",
            new Block(Block.Properties.of().liquid(Fluids.WATER)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(Block.Properties.of()));

    static {
        // These tags get fixed members here rather than ones loaded from data packs, so each holds
        // only the blocks listed.
        TagTable.bind(BlockTags.LEAVES, List.of(OAK_LEAVES));
        TagTable.bind(BlockTags.LOGS, List.of(OAK_LOG));
        TagTable.bind(BlockTags.ICE, List.of(ICE, PACKED_ICE, BLUE_ICE));
    }

    private Blocks() {
    }

    private static Block solid() {
        return new Block(Block.Properties.of());
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
