// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): eventbus.EventBus, handlers
// registered by event class.
package o.a.b.a.w;

import android.util.Log;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class c_2 {
    private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<>();

    /** addHandler */
    public <H> void a(Class<? extends b<H>> type, H handler) {
        handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** remove */
    public void b(Object handler) {
        for (List<Object> list : handlers.values()) list.remove(handler);
    }

    /** fire: hands the event to each handler registered for its class */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void c(b event) {
        List<Object> list = handlers.get(event.getClass());
        if (list == null) return;
        for (Object h : list) {
            try {
                event.c(h);
            } catch (Throwable t) {
                Log.w("EventBus", "handler of " + event.getClass().getName() + " failed", t);
            }
        }
    }
}
