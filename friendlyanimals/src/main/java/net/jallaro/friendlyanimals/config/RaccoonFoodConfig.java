/*
 * Separate config spec for raccoon food offerings, kept in a single "raccoonFoodOfferings"
 * section. The static accessors return configured values once the spec is loaded and declared
 * defaults before that, and the two cooldowns are converted from seconds to ticks at 20 per
 * second.
 */
package net.jallaro.friendlyanimals.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class RaccoonFoodConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue PLAYER_COOLDOWN_SECONDS;
    public static final ModConfigSpec.DoubleValue CHANCE;
    public static final ModConfigSpec.IntValue RANGE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("raccoonFoodOfferings");
        ENABLED = builder
            .comment("Adult raccoons occasionally approach nearby players with one ordinary food item.")
            .define("enabled", true);
        COOLDOWN_SECONDS = builder
            .comment("Minimum loaded-world wait per raccoon, including new raccoons and interrupted deliveries.")
            .defineInRange("cooldownSeconds", 600, 60, 86_400);
        PLAYER_COOLDOWN_SECONDS = builder
            .comment("Shared recipient cooldown prevents a pack delivering all at once.")
            .defineInRange("playerCooldownSeconds", 120, 30, 86_400);
        CHANCE = builder
            .comment("Chance per 30-second check after the raccoon's cooldown; zero disables attempts.")
            .defineInRange("chance", 0.25D, 0.0D, 1.0D);
        RANGE = builder
            .comment("Maximum search and delivery pursuit distance in blocks.")
            .defineInRange("range", 8, 2, 16);
        builder.pop();
        SPEC = builder.build();
    }

    private RaccoonFoodConfig() {}

    public static boolean enabled() {
        return SPEC.isLoaded() ? ENABLED.get() : ENABLED.getDefault();
    }

    /**
     * The default 600 seconds becomes 12000 ticks; even the maximum, 86400 seconds, gives 1728000
     * ticks, well within int range.
     */
    public static int cooldownTicks() {
        return 20 * (SPEC.isLoaded() ? COOLDOWN_SECONDS.get() : COOLDOWN_SECONDS.getDefault());
    }

    /**
     * The default 120 seconds becomes 2400 ticks; the minimum is 30 seconds, or 600 ticks.
     */
    public static int playerCooldownTicks() {
        return 20 * (SPEC.isLoaded() ? PLAYER_COOLDOWN_SECONDS.get() : PLAYER_COOLDOWN_SECONDS.getDefault());
    }

    /**
     * A probability from 0.0 to 1.0, default 0.25; per the config comment, 0 disables attempts.
     */
    public static double chance() {
        return SPEC.isLoaded() ? CHANCE.get() : CHANCE.getDefault();
    }

    /**
     * Distance in blocks, default 8, accepted from 2 to 16.
     */
    public static int range() {
        return SPEC.isLoaded() ? RANGE.get() : RANGE.getDefault();
    }
}
