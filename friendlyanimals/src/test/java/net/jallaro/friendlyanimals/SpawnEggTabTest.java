/*
 * Checks that the 14 spawn egg items are registered in species order and that each yields its own
 * entity type. It then reads the mod's creative tab and the vanilla Spawn Eggs tab and compares
 * the egg species shown in each with TAB_ORDER, which leaves out the squirrel and moves the
 * penguin to the end.
 */
package net.jallaro.friendlyanimals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.Test;

/**
 * 14 spawn eggs, each for its own type; the friendly_animals tab after Spawn Eggs with the
 * capybara egg as icon and 13 eggs (no squirrel) in the code's order; the same 13 in the vanilla tab.
 */
class SpawnEggTabTest {
    /**
     * This differs from the registration order below: there is no squirrel, and the penguin comes
     * last instead of after the skunk.
     */
    private static final List<String> TAB_ORDER = List.of("capybara", "raccoon", "red_panda", "gundi", "brown_bear",
            "deer", "otter", "duck", "skunk", "owl", "seal", "opossum", "penguin");

    @Test
    void eggsSpawnTheirTypeAndFillBothTabsInOrder() {
        TestGame.start();
        List<String> species = List.of("capybara", "raccoon", "red_panda", "gundi", "brown_bear", "squirrel", "deer",
                "otter", "duck", "skunk", "penguin", "owl", "seal", "opossum");
        List<Identifier> eggIds = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals(FriendlyAnimals.MODID)).toList();
        // The items are compared in registry order, and the mod's namespace must hold these 14 egg
        // items and nothing else.
        assertEquals(species.stream().map(s -> id(s + "_spawn_egg")).toList(), eggIds);
        for (String s : species) {
            EntityType<?> type = SpawnEggItem.getType(new ItemStack(BuiltInRegistries.ITEM.getValue(id(s + "_spawn_egg"))));
            assertSame(BuiltInRegistries.ENTITY_TYPE.getValue(id(s)), type, s + " egg spawns its own type");
        }

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("friendly_animals"));
        assertEquals(List.of(CreativeModeTabs.SPAWN_EGGS), tab.getTabsBefore());
        assertSame(FriendlyAnimals.CAPYBARA_SPAWN_EGG.get(), tab.getIconItem().getItem());
        // The display name's text must equal the translation key itself.
        assertEquals("itemGroup.friendlyanimals", tab.getDisplayName().getString());
        assertEquals(TAB_ORDER, eggSpecies(tab));

        CreativeModeTab vanilla = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.SPAWN_EGGS.identifier());
        // The vanilla tab's display items must be exactly these 13, in this order.
        assertEquals(TAB_ORDER, eggSpecies(vanilla));
    }

    private static List<String> eggSpecies(CreativeModeTab tab) {
        // Turns each shown item into its species by dropping the namespace and removing
        // "_spawn_egg" from its registry path.
        return tab.getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().replace("_spawn_egg", ""))
                .toList();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(FriendlyAnimals.MODID, path);
    }
}
