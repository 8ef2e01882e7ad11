/*
 * Server-side Jade provider that packs an animal's care state into a compound stored under KEY;
 * AnimalCareTooltip reads that compound on the client using the same key.
 */
package net.jallaro.friendlyanimals.compat.jade;

import net.jallaro.friendlyanimals.compat.AnimalCare;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;

public enum AnimalCareData implements IServerDataProvider<EntityAccessor> {
    INSTANCE;

    static final String KEY = "friendlyanimals:care";
    static final Identifier UID = Identifier.fromNamespaceAndPath("friendlyanimals", "animal_care");

    @Override
    public Identifier getUid() {
        return UID;
    }

    @Override
    public void appendServerData(CompoundTag data, EntityAccessor accessor) {
        // The cast assumes the provider is only registered for animal entity classes.
        Animal animal = (Animal) accessor.getEntity();
        CompoundTag care = new CompoundTag();
        care.putBoolean("enabled", AnimalCare.enabled(animal));
        // "ready" requires age 0 and that the animal can currently fall in love.
        care.putBoolean("ready", animal.getAge() == 0 && animal.canFallInLove());
        care.putInt("food_cooldown", AnimalCare.foodCooldown(animal));
        data.put(KEY, care);
    }
}
