// Stand-in for Minecraft's TestData: a registered test's environment, structure id, time limit and flags.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks,
                                        int setupTicks, boolean required) {
}
