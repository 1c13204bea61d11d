// Stand-in server, not an API type: the stand-in server's event bus.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Calls every registered {@link EventHandler} whose parameter takes the event, lowest priority
 * first.
 */
public class StandInPluginManager implements PluginManager {

    private record Registered(Listener listener, Method method, EventHandler handler) {}

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registered(listener, method, handler));
            }
        }
        handlers.sort(Comparator.comparing(r -> r.handler().priority()));
    }

    @Override
    public void callEvent(Event event) {
        // Handlers marked ignoreCancelled still run for a cancelled event here, unlike Bukkit,
        // which skips them.
        for (Registered r : handlers) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                // An exception from a handler reaches the caller and stops the remaining handlers,
                // unlike Bukkit, which logs it and goes on.
                throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The listeners registered so far, one entry per listener. */
    public List<Listener> listeners() {
        return handlers.stream().map(Registered::listener).distinct().toList();
    }
}
