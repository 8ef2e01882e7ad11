// Stand-in for Minecraft's Inventory: a player's 36 slots with a selected hotbar slot, plus the off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void setSelectedItem(ItemStack stack) {
        items[selected] = stack;
    }

    public ItemStack getOffhand() {
        return offhand;
    }

    public void setOffhand(ItemStack stack) {
        offhand = stack;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /** How many of the item the player carries, off hand included. */
    public int countItem(Item item) {
        int count = offhand.is(item) ? offhand.getCount() : 0;
        for (ItemStack stack : items) if (!stack.isEmpty() && stack.is(item)) count += stack.getCount();
        return count;
    }

    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        offhand = ItemStack.EMPTY;
    }
}
