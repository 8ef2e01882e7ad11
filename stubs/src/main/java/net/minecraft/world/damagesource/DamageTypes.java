// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types used here, and their tag membership.
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagTable;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");

    static {
        // Vanilla's data pack tags, limited to the types above.
        TagTable.bind(DamageTypeTags.PANIC_CAUSES, List.of(definition(MAGIC), definition(MOB_ATTACK),
                definition(PLAYER_ATTACK), definition(IN_FIRE), definition(ON_FIRE), definition(LAVA)));
        TagTable.bind(DamageTypeTags.IS_FIRE, List.of(definition(IN_FIRE), definition(ON_FIRE), definition(LAVA)));
    }

    private DamageTypes() {
    }

    /** The data-pack definition of a type: its message id is the key's path. */
    static DamageType definition(ResourceKey<DamageType> key) {
        return new DamageType(key.identifier().getPath());
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
