/*
 * Drives the Jade plugin the way Jade does for a looked-at entity. The tooltip helper runs the
 * server data providers registered for the entity's class into a CompoundTag, gives a copy of it
 * to a client-side accessor, and lets the registered tooltip providers append components. text()
 * then flattens each component to its translation key with the arguments in brackets. The first
 * test checks the provider registrations and the lines for a hurt deer fed hay. The second test
 * covers a capybara with no server data, and then one with details shown while its species is
 * disabled in config, restoring the flag afterwards.
 */
package net.jallaro.friendlyanimals.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.TestGame;
import net.jallaro.friendlyanimals.compat.jade.AnimalCareData;
import net.jallaro.friendlyanimals.compat.jade.AnimalCareTooltip;
import net.jallaro.friendlyanimals.config.FriendlyAnimalsConfig;
import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.config.IPluginConfig;

/**
 * The Jade plugin's data provider collects an animal's care state on the server, and its
 * tooltip provider turns that data into the sex, breeding, healing-cooldown and food lines.
 */
class JadeTooltipTest {
    @Test
    void serverDataOfAFedDeerReachesItsTooltip() {
        StandInLauncher.Game game = TestGame.start();
        // The registration maps must list exactly these two classes, each with the plugin's single
        // data or tooltip instance.
        assertEquals(Map.of(Capybara.class, List.of(AnimalCareData.INSTANCE), FriendlyAnimal.class, List.of(AnimalCareData.INSTANCE)),
                game.jade().entityDataProviders());
        assertEquals(Map.of(Capybara.class, List.of(AnimalCareTooltip.INSTANCE), FriendlyAnimal.class, List.of(AnimalCareTooltip.INSTANCE)),
                game.jadeClient().entityComponentProviders());

        ServerLevel level = TestGame.level();
        FriendlyAnimal deer = TestGame.spawn(level, FriendlyAnimals.DEER.get(), 0.5, 64, 0.5);
        ServerPlayer player = TestGame.player(level, 1.5, 64, 0.5);
        // The deer takes 4 damage first, so it is below full health when the hay is fed.
        deer.hurtServer(level, level.damageSources().generic(), 4.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HAY_BLOCK));
        player.interactOn(deer, InteractionHand.MAIN_HAND, deer.position());
        // After 20 ticks, 80 of the 100 cooldown ticks remain, which at 20 ticks a second is the
        // 4s in the expected line.
        TestGame.tick(level, 20);

        // Hay heals and starts the 100-tick healing cooldown, 80 ticks of which are left.
        assertEquals(List.of(
                "friendlyanimals.care.sex(friendlyanimals.care." + (deer.getAppearance() == 0 ? "female" : "male") + ")",
                "friendlyanimals.care.opposite_sex",
                "friendlyanimals.care.ready",
                "friendlyanimals.care.healing_cooldown(4s)",
                "friendlyanimals.care.breeding_food(item.minecraft.apple)",
                "friendlyanimals.care.details"), tooltip(game, deer, true, false));
    }

    @Test
    void disabledSpeciesDetailsAndMissingServerData() {
        StandInLauncher.Game game = TestGame.start();
        ServerLevel level = TestGame.level();
        Capybara capybara = TestGame.spawn(level, FriendlyAnimals.CAPYBARA.get(), 0.5, 64, 0.5);
        // Appearance 0 gives the female key and any other value the male key, so the expected line
        // follows the capybara's own appearance.
        String sex = "friendlyanimals.care.sex(friendlyanimals.care." + (capybara.getAppearance() == 0 ? "female" : "male") + ")";

        // Without a server the care lines are skipped; compact mode shows three breeding foods.
        assertEquals(List.of(sex,
                "friendlyanimals.care.breeding_food(item.minecraft.wheat, item.minecraft.carrot, item.minecraft.melon)",
                "friendlyanimals.care.more_foods(2)",
                "friendlyanimals.care.details"), tooltip(game, capybara, false, false));

        // Disabled wins over ready; details list the breeding foods, then the whole diet, three a line.
        FriendlyAnimalsConfig.CAPYBARA.enabled.set(false);
        try {
            // Foods wrap three to a line: the five breeding foods fill 3 + 2 lines and the nine
            // diet foods fill 3 + 3 + 3; the compact list above showed three and counted the
            // remaining 5 − 3 = 2.
            assertEquals(List.of(sex,
                    "friendlyanimals.care.breeding_disabled",
                    "friendlyanimals.care.breeding_food(item.minecraft.wheat, item.minecraft.carrot, item.minecraft.melon)",
                    "item.minecraft.melon_slice, item.minecraft.pumpkin",
                    "friendlyanimals.care.diet_food(item.minecraft.wheat, item.minecraft.carrot, item.minecraft.melon)",
                    "item.minecraft.melon_slice, item.minecraft.pumpkin, item.minecraft.short_grass",
                    "item.minecraft.tall_grass, item.minecraft.seagrass, item.minecraft.hay_block"),
                    tooltip(game, capybara, true, true));
        } finally {
            // Re-enabling in finally keeps a failed assertion from leaving the capybara disabled
            // for the other tests in the run.
            FriendlyAnimalsConfig.CAPYBARA.enabled.set(true);
        }
        // The config reads as enabled again once the flag is restored.
        assertTrue(FriendlyAnimalsConfig.CAPYBARA.isEnabled());
    }

    /**
     * What Jade does for a looked-at entity: the server runs the data providers registered for its
     * class, the data travels to the client, and the client's tooltip providers add their lines.
     */
    private static List<String> tooltip(StandInLauncher.Game game, Entity entity, boolean serverConnected, boolean details) {
        // The tag stays empty when no server is connected, so the tooltip providers then see no
        // care data.
        CompoundTag serverData = new CompoundTag();
        if (serverConnected) {
            for (IServerDataProvider<EntityAccessor> provider : providersFor(game.jade().entityDataProviders(), entity)) {
                // Each server provider gets its own accessor with an empty server tag and writes
                // into the one shared serverData tag.
                provider.appendServerData(serverData, new Accessor(entity, new CompoundTag(), true, details));
            }
        }
        List<Component> lines = new ArrayList<>();
        // The client accessor holds a copy, so tooltip providers cannot change the tag the server
        // providers wrote.
        Accessor client = new Accessor(entity, serverData.copy(), serverConnected, details);
        for (IEntityComponentProvider provider : providersFor(game.jadeClient().entityComponentProviders(), entity)) {
            // An empty anonymous IPluginConfig compiles only if every method of the interface has
            // a default, so the providers see default settings.
            provider.appendTooltip(lines::add, client, new IPluginConfig() { });
        }
        return lines.stream().map(JadeTooltipTest::text).toList();
    }

    private static <P> List<P> providersFor(Map<Class<? extends Entity>, List<P>> registered, Entity entity) {
        // Keys match by isInstance, so providers registered for a superclass apply to its
        // subclasses; the lists from every matching key are joined in the map's iteration order.
        return registered.entrySet().stream().filter(entry -> entry.getKey().isInstance(entity))
                .flatMap(entry -> entry.getValue().stream()).toList();
    }

    /**
     * The component names match the accessor's getters, so the record's generated accessors
     * implement getEntity, getServerData, isServerConnected and showDetails.
     */
    private record Accessor(Entity getEntity, CompoundTag getServerData, boolean isServerConnected, boolean showDetails)
            implements EntityAccessor {
        @Override
        public float tickRate() {
            // Twenty ticks a second is the rate behind the expected 80 ticks → 4s in the cooldown
            // line.
            return 20.0F;
        }
    }

    /** A component as text: a translation shows its key and its arguments in brackets. */
    static String text(Component component) {
        // A translation becomes its key, followed by its arguments in brackets, each argument
        // flattened recursively if it is a component or through String.valueOf otherwise; with no
        // arguments only the key is kept, and any other contents give their plain text.
        String own = component.getContents() instanceof TranslatableContents translation
                ? translation.getKey() + (translation.getArgs().length == 0 ? "" : Arrays.stream(translation.getArgs())
                        .map(arg -> arg instanceof Component inner ? text(inner) : String.valueOf(arg))
                        .collect(Collectors.joining(", ", "(", ")")))
                : component.getContents().getText();
        // Siblings are flattened the same way and added after the component's own text with no
        // separator.
        return own + component.getSiblings().stream().map(JadeTooltipTest::text).collect(Collectors.joining());
    }
}
