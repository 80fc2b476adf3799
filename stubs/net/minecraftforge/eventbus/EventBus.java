// Stand-in for Forge 1.18.2 net.minecraftforge.eventbus.EventBus: a plain IEventBus calling listeners in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {

    /** Either a reflected @SubscribeEvent method (with its owner, null when static) or an addListener consumer. */
    /** rejected: the event classes a lambda listener's own cast turned down, so each is tried once. */
    private record Listener(EventPriority priority, Class<?> eventType, Object owner, Method method,
                            Consumer<Event> consumer, Set<Class<?>> rejected) {
        Listener(EventPriority priority, Class<?> eventType, Object owner, Method method, Consumer<Event> consumer) {
            this(priority, eventType, owner, method, consumer, ConcurrentHashMap.newKeySet());
        }
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            }
            m.setAccessible(true);
            listeners.add(new Listener(sub.priority(), params[0], statics ? null : target, m, null));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(EventPriority.NORMAL, Event.class, null, null, (Consumer<Event>) listener));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> ordered;
        synchronized (this) {
            ordered = new ArrayList<>(listeners);
        }
        // A stable sort keeps registration order within one priority.
        ordered.sort(Comparator.comparing(Listener::priority));
        for (Listener l : ordered) {
            // A canceled event reaches no further listener.
            if (event.isCanceled()) break;
            if (!l.eventType().isInstance(event) || l.rejected().contains(event.getClass())) continue;
            if (l.method() != null) {
                callMethod(l, event);
            } else {
                try {
                    callConsumer(l.consumer(), event);
                } catch (ClassCastException e) {
                    if (!rejectedByOwnCast(e, l.consumer())) throw e;
                    l.rejected().add(event.getClass());
                }
            }
        }
        return event.isCanceled();
    }

    private static void callMethod(Listener l, Event event) {
        try {
            l.method().invoke(l.owner(), event);
        } catch (InvocationTargetException e) {
            throw EventBus.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void callConsumer(Consumer<Event> consumer, Event event) {
        consumer.accept(event);
    }

    /**
     * A lambda or method reference casts its argument in its own generated accept method before its
     * body runs. That frame is hidden (or is the lambda class itself), so the cast failure surfaces
     * directly on callConsumer: the listener is for another event type.
     */
    private static boolean rejectedByOwnCast(ClassCastException e, Consumer<Event> consumer) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return false;
        StackTraceElement top = trace[0];
        return top.getClassName().equals(consumer.getClass().getName())
                || (top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("callConsumer"));
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
