// Stand-in for Minecraft's FunctionGameTestInstance: a test made of a registered test function and its TestData.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public record FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
                                       TestData<Holder<TestEnvironmentDefinition<?>>> info) {
}
