/*
 * An Ingredient built from an empty stream, so it lists no items. Matching is decided by a
 * predicate over stacks instead.
 */
package net.jallaro.friendlyanimals.entity;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

final class DietIngredient extends Ingredient {
	private final Predicate<ItemStack> accepted;

	DietIngredient(Predicate<ItemStack> accepted) {
		super(Stream.empty());
		this.accepted = accepted;
	}

	@Override
	public boolean test(ItemStack stack) {
		// The predicate is never called for a null stack or one for which m_41619_ returns true.
		return stack != null && !stack.m_41619_() && accepted.test(stack);
	}

	public boolean m_43947_() {
		return false;
	}

	public boolean isSimple() {
		return false;
	}
}
