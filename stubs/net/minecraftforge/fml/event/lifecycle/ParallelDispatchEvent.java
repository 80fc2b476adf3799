// Stand-in for Forge 1.18.2 net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent: a setup event whose enqueued work the host runs afterwards.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private final List<Runnable> queue = new ArrayList<>();

    /** Queued; nothing runs until the host calls runEnqueuedWork. */
    public void enqueueWork(Runnable work) {
        queue.add(work);
    }

    /** Host helper: runs the queued work in order, once. */
    public void runEnqueuedWork() {
        List<Runnable> work = new ArrayList<>(queue);
        queue.clear();
        for (Runnable r : work) r.run();
    }
}
