// Stand-in for Minecraft's LiquidBlock: a fluid block with a LEVEL property (0 = source).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    public static final Property<Integer> LEVEL = new Property<>("level", Integer.class, levels());

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.liquid(fluid));
        registerDefaultState(defaultWith(LEVEL, 0));
    }

    private static List<Integer> levels() {
        List<Integer> values = new ArrayList<>();
        for (int level = 0; level <= 15; level++) {
            values.add(level);
        }
        return values;
    }
}
