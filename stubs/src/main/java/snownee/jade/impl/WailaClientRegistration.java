// Stand-in for Jade's client registration: keeps each entity class's tooltip providers in registration order.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;

public final class WailaClientRegistration implements IWailaClientRegistration {
    private final Map<Class<? extends Entity>, List<IEntityComponentProvider>> entityComponentProviders = new LinkedHashMap<>();

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entityComponentProviders.computeIfAbsent(entityClass, key -> new ArrayList<>()).add(provider);
    }

    public Map<Class<? extends Entity>, List<IEntityComponentProvider>> entityComponentProviders() {
        return Collections.unmodifiableMap(entityComponentProviders);
    }
}
