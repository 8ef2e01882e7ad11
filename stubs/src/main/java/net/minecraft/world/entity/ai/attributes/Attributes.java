// Stand-in for Minecraft's Attributes: the attribute holders the mod and the stand-in host read.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE =
            of("attribute.name.block_interaction_range", 4.5D, 0.0D, 64.0D);
    public static final Holder<Attribute> FOLLOW_RANGE = of("attribute.name.follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> GRAVITY = of("attribute.name.gravity", 0.08D, -1.0D, 1.0D);
    public static final Holder<Attribute> MAX_HEALTH = of("attribute.name.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("attribute.name.movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Holder<Attribute> STEP_HEIGHT = of("attribute.name.step_height", 0.6D, 0.0D, 10.0D);
    public static final Holder<Attribute> TEMPT_RANGE = of("attribute.name.tempt_range", 10.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY =
            of("attribute.name.water_movement_efficiency", 0.0D, 0.0D, 1.0D);

    private static Holder<Attribute> of(String id, double defaultValue, double min, double max) {
        // Holders here are direct and unregistered, while Minecraft registers each attribute in
        // its registry and hands out reference holders.
        return Holder.direct(new RangedAttribute(id, defaultValue, min, max));
    }
}
