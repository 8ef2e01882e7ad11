// Stand-in for Minecraft's TestEnvironmentDefinition: the environment a test runs in; AllOf combines several.
package net.minecraft.gametest.framework;

import java.util.List;

public interface TestEnvironmentDefinition<SavedDataType> {
    record AllOf(List<TestEnvironmentDefinition<?>> definitions) implements TestEnvironmentDefinition<Object> {
        public AllOf(TestEnvironmentDefinition<?>... definitions) {
            this(List.of(definitions));
        }
    }
}
