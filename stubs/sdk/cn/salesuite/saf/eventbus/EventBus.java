// Stand-in for the SAF framework's EventBus (no registry serves SAF). Own code written from the
// app's callers: the app posts on it and on greenrobot's default EventBus alike, and its screens
// take events both in greenrobot onEvent methods and in SAF @Subscribe methods. So this bus carries
// its posts on greenrobot's default bus, and listens there for every event to hand it, on the main
// thread, to the @Subscribe methods (one parameter that accepts the event) of objects registered here.
package cn.salesuite.saf.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {

    private static EventBus defaultBus;

    private final List<Object> subscribers = new ArrayList<Object>();

    public static synchronized EventBus getDefault() {
        if (defaultBus == null) {
            defaultBus = new EventBus();
            de.greenrobot.event.EventBus.getDefault().register(new Bridge(defaultBus));
        }
        return defaultBus;
    }

    private EventBus() {
    }

    public synchronized void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    void deliver(Object event) {
        List<Object> targets;
        synchronized (this) {
            targets = new ArrayList<Object>(subscribers);
        }
        for (Object subscriber : targets) {
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Class<?>[] types = m.getParameterTypes();
                    if (m.isAnnotationPresent(Subscribe.class) && types.length == 1
                            && types[0].isInstance(event)) {
                        try {
                            m.setAccessible(true);
                            m.invoke(subscriber, event);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    /** Registered on greenrobot's default bus: gets every event there, on the main thread. */
    public static class Bridge {
        private final EventBus bus;

        Bridge(EventBus bus) {
            this.bus = bus;
        }

        public void onEventMainThread(Object event) {
            bus.deliver(event);
        }
    }
}
