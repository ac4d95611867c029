// Stand-in for the loader's (Forge for 1.12.2) EventBus: keeps the @SubscribeEvent methods of registered
// objects and calls, in priority order, each one whose parameter takes a posted event.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EventBus {

    private final List<Listener> listeners = new ArrayList<Listener>();

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);

            if (subscribe != null && method.getParameterTypes().length == 1) {
                listeners.add(new Listener(target, method, subscribe.priority()));
            }
        }

        // The sort is stable: within one priority, handlers keep the order they were registered in.
        Collections.sort(listeners, new Comparator<Listener>() {
            @Override
            public int compare(Listener first, Listener second) {
                return first.priority.compareTo(second.priority);
            }
        });
    }

    public void unregister(Object target) {
        for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ) {
            if (iterator.next().target == target) {
                iterator.remove();
            }
        }
    }

    /** Calls the handlers that take the event; returns whether it ended canceled. */
    public boolean post(Event event) {
        // Every matching handler runs even after a cancel, unlike Forge, which skips handlers
        // without receiveCanceled once canceled.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            if (listener.takes(event)) {
                listener.call(event);
            }
        }

        return event.isCanceled();
    }

    private static final class Listener {

        private final Object target;
        private final Method method;
        private final EventPriority priority;

        private Listener(Object target, Method method, EventPriority priority) {
            this.target = target;
            this.method = method;
            this.priority = priority;
        }

        // A generic event reaches a handler only when the handler's type argument is the event's.
        private boolean takes(Event event) {
            if (!method.getParameterTypes()[0].isInstance(event)) {
                return false;
            }

            Type parameter = method.getGenericParameterTypes()[0];

            return !(event instanceof GenericEvent && parameter instanceof ParameterizedType)
                    || ((ParameterizedType) parameter).getActualTypeArguments()[0] == ((GenericEvent<?>) event).getGenericType();
        }

        private void call(Event event) {
            try {
                method.invoke(target, event);
            } catch (InvocationTargetException error) {
                throw new RuntimeException(error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
