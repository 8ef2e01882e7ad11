// Stand-in for Minecraft's FluidState: a fluid with its amount; height, source and tag answers.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagTable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && fluid.isSource();
    }

    public int getAmount() {
        return amount;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    /** Full height when the same fluid sits above, otherwise amount / 9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return 0.0F;
        }
        return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return TagTable.contains(tag, fluid);
    }

    public FluidType getFluidType() {
        if (fluid.getSource() == Fluids.WATER) {
            return NeoForgeMod.WATER_TYPE.value();
        }
        if (fluid.getSource() == Fluids.LAVA) {
            return NeoForgeMod.LAVA_TYPE.value();
        }
        return NeoForgeMod.EMPTY_TYPE.value();
    }

    /** Water marks its neighbours as water border; other fluids leave the path type alone (null). */
    public PathType getAdjacentBlockPathType(BlockGetter level, BlockPos pos, Mob mob, PathType originalType) {
        return fluid.getSource() == Fluids.WATER ? PathType.WATER_BORDER : null;
    }

    @Override
    public String toString() {
        // The format differs from Minecraft, whose fluid states print their state properties, such
        // as level and falling.
        return fluid + "[amount=" + amount + (falling ? ",falling" : "") + "]";
    }
}
