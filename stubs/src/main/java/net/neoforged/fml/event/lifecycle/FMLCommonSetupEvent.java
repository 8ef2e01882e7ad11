// Stand-in for FML's FMLCommonSetupEvent: common setup on the mod bus; queued work runs after the event.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private final List<Work> queue = new ArrayList<>();

    public FMLCommonSetupEvent() {
    }

    /** Queues work for the main thread; it runs when the loader calls {@link #runEnqueuedWork()}. */
    public synchronized CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queue.add(new Work(work, done));
        return done;
    }

    /** Runs the queued work in order; a failure fails that item's future and stops loading. */
    public synchronized void runEnqueuedWork() {
        List<Work> pending = List.copyOf(queue);
        queue.clear();
        for (Work work : pending) {
            try {
                work.task().run();
                work.done().complete(null);
            } catch (RuntimeException e) {
                work.done().completeExceptionally(e);
                throw e;
            }
        }
    }
}
