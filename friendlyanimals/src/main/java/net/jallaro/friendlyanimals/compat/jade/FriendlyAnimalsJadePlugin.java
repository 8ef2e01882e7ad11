/*
 * Jade plugin entry point that registers the care data provider on the common side and the tooltip
 * component on the client side, both for Capybara and for FriendlyAnimal, so each class gets
 * server data and its display.
 */
package net.jallaro.friendlyanimals.compat.jade;

import net.jallaro.friendlyanimals.entity.Capybara;
import net.jallaro.friendlyanimals.entity.FriendlyAnimal;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin
public final class FriendlyAnimalsJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerEntityDataProvider(AnimalCareData.INSTANCE, Capybara.class);
        registration.registerEntityDataProvider(AnimalCareData.INSTANCE, FriendlyAnimal.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(AnimalCareTooltip.INSTANCE, Capybara.class);
        registration.registerEntityComponent(AnimalCareTooltip.INSTANCE, FriendlyAnimal.class);
    }
}
