/*
 * Clamps float and double values into a closed range, throwing IllegalArgumentException when a
 * bound is NaN or min exceeds max.
 */
package net.jallaro.friendlyanimals.client;

final class ClientMath {
	private ClientMath() {
	}

	static float clamp(float value, float min, float max) {
		if (Float.isNaN(min) || Float.isNaN(max) || Float.compare(min, max) > 0) {
			throw new IllegalArgumentException("Invalid clamp bounds");
		}

		// A NaN value passes through both calls and comes back as NaN; with bounds 0 and 1, 1.5
		// gives 1.
		return Math.min(max, Math.max(value, min));
	}

	static double clamp(double value, double min, double max) {
		if (Double.isNaN(min) || Double.isNaN(max) || Double.compare(min, max) > 0) {
			throw new IllegalArgumentException("Invalid clamp bounds");
		}

		return Math.min(max, Math.max(value, min));
	}
}
