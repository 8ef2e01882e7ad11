// Stand-in for Minecraft's Fluid: a fluid kind (empty, water, lava; source or flowing) and its states.
package net.minecraft.world.level.material;

import java.util.HashMap;
import java.util.Map;

public class Fluid {
    private final String name;
    private final boolean source;
    private final FluidState defaultState;
    private final Map<Integer, FluidState> flowingStates = new HashMap<>();
    private Fluid sourceFluid = this;
    private Fluid flowingFluid = this;

    public Fluid(String name, boolean source) {
        this.name = name;
        this.source = source;
        this.defaultState = new FluidState(this, name.equals("empty") ? 0 : 8, false);
    }

    /** Links a source fluid with its flowing form (water with flowing_water). */
    static void pair(Fluid source, Fluid flowing) {
        source.flowingFluid = flowing;
        flowing.sourceFluid = source;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSource() {
        return source;
    }

    public Fluid getSource() {
        return sourceFluid;
    }

    public Fluid getFlowing() {
        return flowingFluid;
    }

    /** The flowing state with the given amount (1..8); falling fluid always has 8. */
    public FluidState getFlowing(int amount, boolean falling) {
        return flowingStates.computeIfAbsent(amount * 2 + (falling ? 1 : 0),
                key -> new FluidState(flowingFluid, amount, falling));
    }

    public boolean isSame(Fluid other) {
        return other.sourceFluid == sourceFluid;
    }

    @Override
    public String toString() {
        return "Fluid{minecraft:" + name + "}";
    }
}
