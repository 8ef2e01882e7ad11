/*
 * JEI plugin that adds one information page per care profile. Each page lists the profile's name,
 * breeding foods, diet, and fixed growth, healing, cooldown and tag notes, plus the opposite-sex
 * rule when it applies. It is attached to the profile's diet foods and its spawn egg.
 */
package net.jallaro.friendlyanimals.compat.jei;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.jallaro.friendlyanimals.compat.AnimalCare;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class FriendlyAnimalsJeiPlugin implements IModPlugin {
    @Override
    public Identifier getPluginUid() {
        // Shares the "friendlyanimals:animal_care" path with the Jade UID; here it identifies the
        // JEI plugin.
        return Identifier.fromNamespaceAndPath("friendlyanimals", "animal_care");
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        for (AnimalCare.Profile profile : AnimalCare.profiles()) {
            List<ItemStack> foods = profile.foods(false);
            List<ItemStack> breeding = profile.foods(true);
            // Only diet foods and the egg index the page; a breeding-only food reaches it only if
            // it is also in the diet list.
            List<ItemStack> indexed = new ArrayList<>(foods);
            ItemStack egg = profile.egg();
            if (!egg.isEmpty()) {
                indexed.add(egg);
            }
            // A profile with no diet food and no egg has no stack to attach a page to, so it is
            // skipped.
            if (indexed.isEmpty()) {
                continue;
            }

            List<Component> text = new ArrayList<>();
            text.add(Component.translatable("friendlyanimals.jei.care", profile.name()));
            text.add(Component.translatable("friendlyanimals.jei.breeding", names(breeding)));
            text.add(Component.translatable("friendlyanimals.jei.diet", names(foods)));
            text.add(Component.translatable("friendlyanimals.jei.growth"));
            text.add(Component.translatable("friendlyanimals.jei.healing"));
            text.add(Component.translatable("friendlyanimals.jei.cooldown"));
            if (profile.oppositeSexRequired()) {
                text.add(Component.translatable("friendlyanimals.care.opposite_sex"));
            }
            text.add(Component.translatable("friendlyanimals.jei.tags"));

            // The one page text is registered for every indexed stack, so looking up any diet food
            // or the egg shows the same page.
            registration.addItemStackInfo(indexed, text.toArray(Component[]::new));
        }
    }

    /**
     * Joins every name with commas and no cap, unlike the tooltip's row limits; an empty list
     * becomes the shared no-food text.
     */
    private static Component names(List<ItemStack> foods) {
        if (foods.isEmpty()) {
            return Component.translatable("friendlyanimals.care.no_food");
        }
        MutableComponent names = Component.empty();
        for (int i = 0; i < foods.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(foods.get(i).getHoverName());
        }
        return names;
    }
}
