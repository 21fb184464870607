// Stand-in for Forge's EventBus: dispatches posted events to listeners by type, generic type, priority and cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Listeners stay for the bus's whole life: there is no unregister, unlike Forge's IEventBus.
 */
public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> eventType, Type genericType, EventPriority priority,
                            boolean receiveCanceled, boolean untyped, Consumer<Event> target) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Registering the same target twice adds its listeners twice, so each then runs twice per
     * post; Forge's bus ignores a repeat registration of a target.
     */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(target, m.getParameterTypes()[0], genericArgument(m.getGenericParameterTypes()[0]),
                        sub.priority(), sub.receiveCanceled(), false, e -> invoke(m, receiver, e)));
            }
        }
    }

    /**
     * A GenericEvent type is accepted here and then matches every generic type, whereas Forge's
     * addListener rejects generic event types and points to addGenericListener.
     */
    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        addListener(priority, receiveCanceled, eventType, consumer, false);
    }

    @SuppressWarnings("unchecked")
    private void addListener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Consumer<?> consumer, boolean untyped) {
        Consumer<Event> c = (Consumer<Event>) consumer;
        add(new Listener(consumer, eventType, null, priority, receiveCanceled, untyped, c));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.eventType().isInstance(event)) continue;
            if (l.genericType() != null && !(event instanceof GenericEvent<?> g && l.genericType().equals(g.getGenericType()))) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (l.untyped()) {
                acceptUntyped(l.target(), event);
            } else {
                l.target().accept(event);
            }
        }
        return event.isCanceled();
    }

    private synchronized void add(Listener listener) {
        int i = listeners.size();
        while (i > 0 && listeners.get(i - 1).priority().ordinal() > listener.priority().ordinal()) i--;
        listeners.add(i, listener);
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A lambda's event type cannot be read by reflection: its cast failing right at entry means "not for this event". */
    private void acceptUntyped(Consumer<Event> target, Event event) {
        try {
            target.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) throw e;
        }
    }

    private static Type genericArgument(Type param) {
        if (!(param instanceof ParameterizedType p) || !GenericEvent.class.isAssignableFrom((Class<?>) p.getRawType())) return null;
        Type arg = p.getActualTypeArguments()[0];
        if (arg instanceof WildcardType) return null;
        return arg instanceof ParameterizedType ap ? ap.getRawType() : arg;
    }
}
