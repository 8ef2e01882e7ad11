/*
 * Client-side Jade tooltip for animals. It shows sex and the opposite-sex rule from the care
 * profile, then, when a server is connected, the breeding and healing state that AnimalCareData
 * sent under the shared key, and finally the breeding and diet food lists. It returns the same UID
 * as AnimalCareData so the two pair up.
 */
package net.jallaro.friendlyanimals.compat.jade;

import java.util.List;

import net.jallaro.friendlyanimals.compat.AnimalCare;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;

public enum AnimalCareTooltip implements IEntityComponentProvider {
    INSTANCE;

    @Override
    public Identifier getUid() {
        return AnimalCareData.UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
        Animal animal = (Animal) accessor.getEntity();

        AnimalCare.Profile profile = AnimalCare.profile(animal);
        // An appearance value of 0 is labelled female and any other value male.
        if (profile.sexVariants()) {
            tooltip.add(Component.translatable(
                "friendlyanimals.care.sex",
                Component.translatable(AnimalCare.appearance(animal) == 0 ? "friendlyanimals.care.female" : "friendlyanimals.care.male")
            ));
        }
        if (profile.oppositeSexRequired()) {
            tooltip.add(Component.translatable("friendlyanimals.care.opposite_sex"));
        }

        // Without a server connection, or if the compound is absent, the care lines are skipped
        // and only the profile-based lines appear.
        if (accessor.isServerConnected()) {
            accessor.getServerData().getCompound(AnimalCareData.KEY).ifPresent(care -> {
                // If a field is missing, the defaults show neither the disabled line nor the ready
                // line; ready is only shown while breeding is enabled.
                if (!care.getBooleanOr("enabled", true)) {
                    tooltip.add(Component.translatable("friendlyanimals.care.breeding_disabled"));
                } else if (care.getBooleanOr("ready", false)) {
                    tooltip.add(Component.translatable("friendlyanimals.care.ready"));
                }

                int cooldown = care.getIntOr("food_cooldown", 0);
                if (cooldown > 0) {
                    tooltip.add(Component.translatable(
                        "friendlyanimals.care.healing_cooldown",
                        IThemeHelper.get().seconds(cooldown, accessor.tickRate())
                    ));
                }
            });
        }

        // Breeding foods always appear, capped at 3 names unless details are shown; diet foods
        // appear only with details, otherwise a hint line takes their place.
        addFoods(tooltip, "friendlyanimals.care.breeding_food", profile.foods(true), accessor.showDetails());
        if (accessor.showDetails()) {
            addFoods(tooltip, "friendlyanimals.care.diet_food", profile.foods(false), true);
        } else {
            tooltip.add(Component.translatable("friendlyanimals.care.details"));
        }
    }

    /**
     * Prints foods in rows of three, with the first row under the key's label and later rows bare,
     * then a count of those left out. With details, 14 foods give a limit of 12, four rows, and
     * "more" with 2; without details, one row of 3 and "more" with 11.
     */
    private static void addFoods(ITooltip tooltip, String key, List<ItemStack> foods, boolean details) {
        if (foods.isEmpty()) {
            tooltip.add(Component.translatable(key, Component.translatable("friendlyanimals.care.no_food")));
            return;
        }

        // The limit is a multiple of 3 unless the list is shorter, so only the final row can be
        // partial.
        int limit = Math.min(foods.size(), details ? 12 : 3);
        for (int start = 0; start < limit; start += 3) {
            MutableComponent names = Component.empty();
            for (int i = start; i < Math.min(start + 3, limit); i++) {
                if (i > start) {
                    names.append(", ");
                }
                names.append(foods.get(i).getHoverName());
            }
            tooltip.add(start == 0 ? Component.translatable(key, names) : names);
        }
        if (foods.size() > limit) {
            tooltip.add(Component.translatable("friendlyanimals.care.more_foods", foods.size() - limit));
        }
    }
}
