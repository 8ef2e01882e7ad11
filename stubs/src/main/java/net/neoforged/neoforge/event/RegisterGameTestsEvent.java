// Stand-in for NeoForge's RegisterGameTestsEvent: the mod registers test environments and tests; the event keeps them.
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Holder<TestEnvironmentDefinition<?>>> environments = new LinkedHashMap<>();
    private final Map<Identifier, FunctionGameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        if (environments.containsKey(id)) throw new IllegalStateException("Test environment registered twice: " + id);
        // Unlike NeoForge, which puts each environment into the game's test-environment registry,
        // this stub only wraps the definition in a direct holder kept in this event's own map.
        Holder<TestEnvironmentDefinition<?>> holder = Holder.direct(definition);
        environments.put(id, holder);
        return holder;
    }

    public void registerTest(Identifier id, FunctionGameTestInstance test) {
        if (tests.containsKey(id)) throw new IllegalStateException("Game test registered twice: " + id);
        tests.put(id, test);
    }

    public Map<Identifier, FunctionGameTestInstance> getTests() {
        return Collections.unmodifiableMap(tests);
    }
}
