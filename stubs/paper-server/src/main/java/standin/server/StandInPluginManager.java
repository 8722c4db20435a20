/*
 * Stand-in for a Paper server's plugin manager: registers @EventHandler methods and calls them
 * for an event in EventPriority order, LOWEST first and MONITOR last.
 */
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods the listener class itself declares are found; Paper also registers
        // inherited public handlers.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Any single parameter type is accepted; Paper requires an Event subclass and logs
            // others.
            if (annotation != null && method.getParameterCount() == 1) {
                // Listener classes may be private, as Paper allows.
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation.priority()));
            }
        }
    }

    void callEvent(Object event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler handler : matching) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record Handler(Listener listener, Method method, EventPriority priority) {
    }
}
