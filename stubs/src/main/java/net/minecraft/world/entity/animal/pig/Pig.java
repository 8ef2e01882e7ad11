// Stand-in for Minecraft's Pig: a farm animal bred with carrots and potatoes.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Minecraft's pig food tag also includes beetroot, which this stub does not accept.
        return stack.is(Items.CARROT) || stack.is(Items.POTATO);
    }

    @Override
    public Pig getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityTypes.PIG.create(level, EntitySpawnReason.BREEDING);
    }
}
