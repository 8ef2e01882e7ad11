// Stand-in for NeoForge's NeoForgeMod: the fluid types (empty, water, lava) and the swim-speed attribute NeoForge adds.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NeoForgeMod {
    /** No fluid: what an entity's eyes are in when they are in air. */
    public static final DeferredHolder<FluidType, FluidType> EMPTY_TYPE =
            fluidType("empty", new FluidType("block.minecraft.air", false));
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE =
            fluidType("water", new FluidType("block.minecraft.water", true));
    public static final DeferredHolder<FluidType, FluidType> LAVA_TYPE =
            fluidType("lava", new FluidType("block.minecraft.lava", false));

    /** Multiplies an entity's movement speed while swimming (default 1). */
    public static final Holder<Attribute> SWIM_SPEED =
            Holder.direct(new RangedAttribute("neoforge.swim_speed", 1.0D, 0.0D, 1024.0D));

    private NeoForgeMod() {
    }

    private static DeferredHolder<FluidType, FluidType> fluidType(String name, FluidType type) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(NeoForgeRegistries.FLUID_TYPES, id, type);
        return DeferredHolder.create(NeoForgeRegistries.Keys.FLUID_TYPES, id);
    }
}
