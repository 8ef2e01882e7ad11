// Stand-in for NeoForge's FluidType: the kind of fluid an entity is in (empty/air, water, lava).
package net.neoforged.neoforge.fluids;

import net.neoforged.neoforge.common.NeoForgeMod;

public class FluidType {
    private final String descriptionId;
    private final boolean canDrown;

    /**
     * @param descriptionId translation key of the fluid
     * @param canDrown whether an entity that cannot breathe in it loses air while its eyes are inside
     */
    public FluidType(String descriptionId, boolean canDrown) {
        this.descriptionId = descriptionId;
        this.canDrown = canDrown;
    }

    /** Whether an entity with its eyes in this fluid can drown. */
    public boolean canDrown() {
        return canDrown;
    }

    /** Only the empty type counts as air. */
    public boolean isAir() {
        return this == NeoForgeMod.EMPTY_TYPE.value();
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
