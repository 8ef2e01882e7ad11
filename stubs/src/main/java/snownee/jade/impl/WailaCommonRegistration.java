// Stand-in for Jade's common registration: keeps each entity class's server data providers in registration order.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaCommonRegistration;

public final class WailaCommonRegistration implements IWailaCommonRegistration {
    private final Map<Class<? extends Entity>, List<IServerDataProvider<EntityAccessor>>> entityDataProviders = new LinkedHashMap<>();

    @Override
    public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> entityClass) {
        entityDataProviders.computeIfAbsent(entityClass, key -> new ArrayList<>()).add(provider);
    }

    public Map<Class<? extends Entity>, List<IServerDataProvider<EntityAccessor>>> entityDataProviders() {
        return Collections.unmodifiableMap(entityDataProviders);
    }
}
