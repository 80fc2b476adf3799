// Stand-in for Forge 1.18.2 net.minecraftforge.eventbus.api.IEventBus: register listeners, post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class binds its static @SubscribeEvent methods; any other object binds its instance ones. */
    void register(Object target);

    /** The event type is found at post time: a listener whose own cast rejects the event is skipped. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Delivers to every matching listener in priority order; returns whether the event ended canceled. */
    boolean post(Event event);
}
