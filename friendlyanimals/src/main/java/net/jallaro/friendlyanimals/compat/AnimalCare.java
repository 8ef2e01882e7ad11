/*
 * Builds a Profile for each animal kind from its food tags, exclusions and sex flags, and maps a
 * live Animal to the capybara or species accessors. Profiles are rebuilt on each call; profiles()
 * lists the capybara first, then every AnimalSpecies value in declaration order.
 */
package net.jallaro.friendlyanimals.compat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Single source for the treats an animal can actually eat or receive. */
public final class AnimalCare {
  private AnimalCare() {}

  public record Profile(String id, TagKey<Item> food, TagKey<Item> breeding,
      TagKey<Item> exclusions, boolean sexVariants, boolean oppositeSexRequired) {
    public Component name() { return Component.translatable("entity.friendlyanimals." + id); }

    /**
     * Merges the breeding tag items and then the food tag items in a LinkedHashSet, so each item
     * appears once with breeding items first. It then keeps default stacks that are non-empty,
     * outside exclusions, and in breeding, or in food when breedingOnly is false. The returned
     * list cannot be modified.
     */
    public List<ItemStack> foods(boolean breedingOnly) {
      LinkedHashSet<Item> items = new LinkedHashSet<>();
      for (var item : BuiltInRegistries.ITEM.getTagOrEmpty(breeding)) items.add(item.value());
      if (!breedingOnly) {
        for (var item : BuiltInRegistries.ITEM.getTagOrEmpty(food)) items.add(item.value());
      }
      List<ItemStack> stacks = new ArrayList<>();
      for (var item : items) {
        ItemStack candidate = item.getDefaultInstance();
        if (!candidate.isEmpty() && !candidate.is(exclusions)
            && (candidate.is(breeding) || !breedingOnly && candidate.is(food))) stacks.add(candidate);
      }
      return List.copyOf(stacks);
    }

    /**
     * Looks up the item named id + "_spawn_egg" in the friendlyanimals namespace; the game test
     * requires this stack to be non-empty for every profile.
     */
    public ItemStack egg() {
      return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(
          "friendlyanimals", id + "_spawn_egg")).getDefaultInstance();
    }
  }

  public static Profile capybara() {
    return new Profile("capybara", Capybara.FOOD, Capybara.BREEDING_FOOD,
        Capybara.FOOD_EXCLUSIONS, true, false);
  }

  /**
   * Only the deer species requires an opposite-sex partner.
   */
  public static Profile species(AnimalSpecies species) {
    return new Profile(species.id(), species.food(), species.breedingFood(),
        species.foodExclusions(), species.hasSexVariants(),
        species.id().equals("deer"));
  }

  /**
   * Capybara is checked first, and any other animal that is not a FriendlyAnimal is rejected.
   */
  public static Profile profile(Animal animal) {
    if (animal instanceof Capybara) return capybara();
    if (animal instanceof FriendlyAnimal friendly) return species(friendly.getSpecies());
    throw new IllegalArgumentException("Not a Friendly Animals entity");
  }

  public static List<Profile> profiles() {
    List<Profile> profiles = new ArrayList<>();
    profiles.add(capybara());
    for (AnimalSpecies species : AnimalSpecies.values()) profiles.add(species(species));
    return List.copyOf(profiles);
  }

  /**
   * Like the two accessors below, this casts anything that is not a Capybara to FriendlyAnimal, so
   * any other animal throws ClassCastException.
   */
  public static boolean enabled(Animal animal) {
    return animal instanceof Capybara ? FriendlyAnimalsConfig.CAPYBARA.isEnabled()
        : ((FriendlyAnimal) animal).getSpecies().config().isEnabled();
  }

  public static int foodCooldown(Animal animal) {
    return animal instanceof Capybara capybara ? capybara.getFoodCooldownTicks()
        : ((FriendlyAnimal) animal).getFoodCooldownTicks();
  }

  public static int appearance(Animal animal) {
    return animal instanceof Capybara capybara ? capybara.getAppearance()
        : ((FriendlyAnimal) animal).getAppearance();
  }
}
