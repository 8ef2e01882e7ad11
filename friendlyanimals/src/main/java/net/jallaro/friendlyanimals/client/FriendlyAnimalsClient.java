/*
 * Client-only entry point for the mod. Its constructor registers the NeoForge configuration screen
 * as the mod's config screen factory. The static renderer-registration handler, subscribed through
 * the event bus annotation, maps each entity type to its renderer. The capybara uses
 * CapybaraRenderer, the owl, seal and opossum use ExpansionAnimalRenderer, and the other ten
 * species use FriendlyAnimalRenderer built with their AnimalSpecies.
 */
package net.jallaro.friendlyanimals.client;

import net.jallaro.friendlyanimals.FriendlyAnimals;
import net.jallaro.friendlyanimals.entity.AnimalSpecies;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "friendlyanimals", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "friendlyanimals", value = Dist.CLIENT)
public final class FriendlyAnimalsClient {
    /**
     * NeoForge passes the mod container here when it builds this client entry point. The explicit
     * cast selects IConfigScreenFactory as the target type for the constructor reference.
     */
    public FriendlyAnimalsClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) ConfigurationScreen::new);
    }

    /**
     * Each lambda is a provider called with a renderer context, so each call builds a new renderer
     * bound to one species.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(FriendlyAnimals.CAPYBARA.get(), CapybaraRenderer::new);
        event.registerEntityRenderer(FriendlyAnimals.RACCOON.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.RACCOON));
        event.registerEntityRenderer(FriendlyAnimals.RED_PANDA.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.RED_PANDA));
        event.registerEntityRenderer(FriendlyAnimals.GUNDI.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.GUNDI));
        event.registerEntityRenderer(FriendlyAnimals.BROWN_BEAR.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.BROWN_BEAR));
        event.registerEntityRenderer(FriendlyAnimals.SQUIRREL.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.SQUIRREL));
        event.registerEntityRenderer(FriendlyAnimals.DEER.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.DEER));
        event.registerEntityRenderer(FriendlyAnimals.OTTER.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.OTTER));
        event.registerEntityRenderer(FriendlyAnimals.DUCK.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.DUCK));
        event.registerEntityRenderer(FriendlyAnimals.SKUNK.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.SKUNK));
        // Owl, seal and opossum go to ExpansionAnimalRenderer, while the penguin uses
        // FriendlyAnimalRenderer like the earlier species.
        event.registerEntityRenderer(FriendlyAnimals.OWL.get(),
                context -> new ExpansionAnimalRenderer(context, AnimalSpecies.OWL));
        event.registerEntityRenderer(FriendlyAnimals.SEAL.get(),
                context -> new ExpansionAnimalRenderer(context, AnimalSpecies.SEAL));
        event.registerEntityRenderer(FriendlyAnimals.OPOSSUM.get(),
                context -> new ExpansionAnimalRenderer(context, AnimalSpecies.OPOSSUM));
        event.registerEntityRenderer(FriendlyAnimals.PENGUIN.get(),
                context -> new FriendlyAnimalRenderer(context, AnimalSpecies.PENGUIN));
    }

}
