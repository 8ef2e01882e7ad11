// Stand-in for Minecraft's Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagTable;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", false);
    public static final Fluid WATER = new Fluid("water", true);
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", false);
    public static final Fluid LAVA = new Fluid("lava", true);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", false);

    static {
        Fluid.pair(WATER, FLOWING_WATER);
        Fluid.pair(LAVA, FLOWING_LAVA);
        // Tags are fixed here; Minecraft loads fluid tags from data packs on reload.
        TagTable.bind(FluidTags.WATER, List.of(WATER, FLOWING_WATER));
        TagTable.bind(FluidTags.LAVA, List.of(LAVA, FLOWING_LAVA));
    }

    private Fluids() {
    }
}
