/*
 * Pure helpers for rendering: name-tag visibility, and baby scaling of walk position and shadow
 * radius.
 */
package net.jallaro.friendlyanimals.client;

final class ForgeRenderCompatibility {
	private ForgeRenderCompatibility() {
	}

	static boolean nameRequested(boolean nameAlwaysVisible, boolean hasCustomName, boolean crosshairTarget) {
		// && binds tighter than ||, so a custom name shows only while targeted unless the name is
		// always visible.
		return nameAlwaysVisible || hasCustomName && crosshairTarget;
	}

	static float walkPosition(float ownNativePosition, boolean baby) {
		// A baby's position is tripled, e.g. 0.5 becomes 1.5; shadow radius is doubled.
		return ownNativePosition * (baby ? 3.0F : 1.0F);
	}

	static float dispatcherShadowRadius(float ownDesiredShadowRadius, boolean baby) {
		return ownDesiredShadowRadius * (baby ? 2.0F : 1.0F);
	}
}
