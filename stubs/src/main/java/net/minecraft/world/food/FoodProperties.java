// Stand-in for Minecraft's FoodProperties: what eating an item gives (the FOOD component's value).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
