// Stand-in for Minecraft's EntityTypes: the vanilla entity types used here, registered under minecraft:.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            EntityType.Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Chicken> CHICKEN = register("chicken",
            EntityType.Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F).eyeHeight(0.644F));
    public static final EntityType<Pig> PIG = register("pig",
            EntityType.Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    /** Fish have no class of their own here; they are plain mobs of their type. */
    public static final EntityType<Mob> COD = register("cod",
            EntityType.Builder.<Mob>of(Mob::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    public static final EntityType<Mob> SALMON = register("salmon",
            EntityType.Builder.<Mob>of(Mob::new, MobCategory.WATER_AMBIENT).sized(0.7F, 0.4F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    /** Thrown eggs and snowballs have no class of their own here; they are plain entities of their type. */
    public static final EntityType<Entity> EGG = register("egg",
            EntityType.Builder.<Entity>of(Entity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Entity> SNOWBALL = register("snowball",
            EntityType.Builder.<Entity>of(Entity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    /** Players are made by the server from a profile, never by the type's factory. */
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id,
                builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }
}
