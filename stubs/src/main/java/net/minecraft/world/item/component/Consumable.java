// Stand-in for Minecraft's Consumable: how long consuming an item takes (the CONSUMABLE component's value).
package net.minecraft.world.item.component;

public record Consumable(float consumeSeconds) {
    /** The usual eating time of food items. */
    public static final float DEFAULT_FOOD_SECONDS = 1.6F;
}
