// Stand-in for Minecraft's DamageSources: ready-made damage sources of a level.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> types = new HashMap<>();
    private final DamageSource generic;
    private final DamageSource magic;
    private final DamageSource fall;
    private final DamageSource drown;

    public DamageSources() {
        generic = source(DamageTypes.GENERIC);
        magic = source(DamageTypes.MAGIC);
        fall = source(DamageTypes.FALL);
        drown = source(DamageTypes.DROWN);
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        // Any key gets a holder made from its path here, while the game's DamageSources looks the
        // key up in the damage type registry and throws for one that is not registered.
        return types.computeIfAbsent(key, k -> new Holder.Reference<>(k, DamageTypes.definition(k)));
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity causing) {
        return new DamageSource(type(key), causing);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource drown() {
        return drown;
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return source(DamageTypes.MOB_ATTACK, attacker);
    }
}
