// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;

/**
 * Registers each vanilla item the mod names under its vanilla id, all as plain items except the
 * name tag. Unlike Minecraft, block items such as stone, pumpkin or the seeds place nothing here.
 * Thrown items such as eggs and snowballs throw nothing, because plain items pass on every use.
 */
public final class Items {
    public static final Item AIR = item("air");
    public static final Item STONE = item("stone");
    public static final Item SHORT_GRASS = item("short_grass");
    public static final Item TALL_GRASS = item("tall_grass");
    public static final Item SEAGRASS = item("seagrass");
    public static final Item WITHER_ROSE = item("wither_rose");
    public static final Item GOLDEN_DANDELION = item("golden_dandelion");
    public static final Item BROWN_MUSHROOM = item("brown_mushroom");
    public static final Item RED_MUSHROOM = item("red_mushroom");
    public static final Item BAMBOO = item("bamboo");
    public static final Item PUMPKIN = item("pumpkin");
    public static final Item MELON = item("melon");
    public static final Item HAY_BLOCK = item("hay_block");
    public static final Item WHEAT_SEEDS = item("wheat_seeds");
    public static final Item PUMPKIN_SEEDS = item("pumpkin_seeds");
    public static final Item MELON_SEEDS = item("melon_seeds");
    public static final Item BEETROOT_SEEDS = item("beetroot_seeds");
    public static final Item WHEAT = item("wheat");
    public static final Item COCOA_BEANS = item("cocoa_beans");
    public static final Item EGG = item("egg");
    public static final Item BLUE_EGG = item("blue_egg");
    public static final Item BROWN_EGG = item("brown_egg");
    public static final Item SNOWBALL = item("snowball");
    public static final Item NAME_TAG = register("name_tag", new NameTagItem(properties("name_tag")));
    public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye");
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice");
    /**
     * Foods here carry only nutrition, saturation and the always-eat flag. Unlike Minecraft, none
     * of them gets its consume effects, so golden apples give no regeneration and poisonous
     * potatoes or rotten flesh give no status effect.
     */
    public static final Item APPLE = food("apple", 4, 2.4F, false);
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 9.6F, true);
    public static final Item ENCHANTED_GOLDEN_APPLE = food("enchanted_golden_apple", 4, 9.6F, true);
    public static final Item CARROT = food("carrot", 3, 3.6F, false);
    public static final Item GOLDEN_CARROT = food("golden_carrot", 6, 14.4F, false);
    public static final Item POTATO = food("potato", 1, 0.6F, false);
    public static final Item POISONOUS_POTATO = food("poisonous_potato", 2, 1.2F, false);
    public static final Item MELON_SLICE = food("melon_slice", 2, 1.2F, false);
    public static final Item SWEET_BERRIES = food("sweet_berries", 2, 0.4F, false);
    public static final Item GLOW_BERRIES = food("glow_berries", 2, 0.4F, false);
    public static final Item CHORUS_FRUIT = food("chorus_fruit", 4, 2.4F, true);
    public static final Item COOKIE = food("cookie", 2, 0.4F, false);
    public static final Item PUMPKIN_PIE = food("pumpkin_pie", 8, 4.8F, false);
    public static final Item BEEF = food("beef", 3, 1.8F, false);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8F, false);
    public static final Item CHICKEN = food("chicken", 2, 1.2F, false);
    public static final Item RABBIT = food("rabbit", 3, 1.8F, false);
    public static final Item COD = food("cod", 2, 0.4F, false);
    public static final Item COOKED_COD = food("cooked_cod", 5, 6.0F, false);
    public static final Item SALMON = food("salmon", 2, 0.4F, false);
    public static final Item TROPICAL_FISH = food("tropical_fish", 1, 0.2F, false);
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.8F, false);
    public static final Item SPIDER_EYE = food("spider_eye", 2, 3.2F, false);

    private Items() {
    }

    private static Item item(String name) {
        return register(name, properties(name));
    }

    /** An edible item: it carries the FOOD and CONSUMABLE components. */
    private static Item food(String name, int nutrition, float saturation, boolean canAlwaysEat) {
        return register(name, properties(name)
                .component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, canAlwaysEat))
                .component(DataComponents.CONSUMABLE, new Consumable(Consumable.DEFAULT_FOOD_SECONDS)));
    }

    private static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    private static Item register(String name, Item.Properties properties) {
        return register(name, new Item(properties));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
