/*
 * Reads the information pages that JEI collected from the mod's plugin and checks one page per
 * animal in a fixed order, the capybara first. Each page's first line must be the care title
 * naming the entity's translation key, and its last item stack must be that species' spawn egg.
 * The deer's page is then checked in full, both its stacks and all of its lines.
 */
package net.jallaro.friendlyanimals.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import mezz.jei.library.load.registration.RecipeRegistration.InfoPage;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** JEI, as it calls the mod's plugin on the client, gets one information page per animal. */
class JeiInfoTest {
    @Test
    void oneInformationPagePerAnimalIndexedByItsDietAndEgg() {
        List<InfoPage> pages = TestGame.start().jei().infoPages();

        // The capybara first, then the species in declaration order; each page ends with its egg.
        List<String> animals = List.of("capybara", "raccoon", "red_panda", "gundi", "brown_bear", "squirrel", "deer",
                "otter", "duck", "skunk", "penguin", "owl", "seal", "opossum");
        assertEquals(animals.stream().map(id -> "friendlyanimals.jei.care(entity.friendlyanimals." + id + ")").toList(),
                pages.stream().map(page -> JadeTooltipTest.text(page.lines().get(0))).toList());
        assertEquals(animals.stream().map(id -> id + "_spawn_egg").toList(),
                pages.stream().map(page -> BuiltInRegistries.ITEM.getKey(page.stacks().getLast().getItem()).getPath()).toList());

        InfoPage deer = pages.get(animals.indexOf("deer"));
        // The list comparison is ordered, so the diet foods apple and hay block must come before
        // the egg.
        assertEquals(List.of(Items.APPLE, Items.HAY_BLOCK, FriendlyAnimals.DEER_SPAWN_EGG.get()),
                deer.stacks().stream().map(ItemStack::getItem).toList());
        // The opposite-sex line uses the same translation key as the Jade care tooltip.
        assertEquals(List.of(
                "friendlyanimals.jei.care(entity.friendlyanimals.deer)",
                "friendlyanimals.jei.breeding(item.minecraft.apple)",
                "friendlyanimals.jei.diet(item.minecraft.apple, item.minecraft.hay_block)",
                "friendlyanimals.jei.growth",
                "friendlyanimals.jei.healing",
                "friendlyanimals.jei.cooldown",
                "friendlyanimals.care.opposite_sex",
                "friendlyanimals.jei.tags"), deer.lines().stream().map(JadeTooltipTest::text).toList());
    }
}
