// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): SessionObject, the session's
// properties (set by the library) and user properties (set by the app: host, port, JID, password...).
package o.a.b.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class n_2 {
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();

    /** getProperty: a session property, else a user property of that key */
    public Object a(String key) {
        Object v = properties.get(key);
        return v != null ? v : userProperties.get(key);
    }

    /** setProperty; null removes */
    public n_2 c(String key, Object value) {
        if (value == null) properties.remove(key);
        else properties.put(key, value);
        return this;
    }

    /** setUserProperty; null removes */
    public n_2 d(String key, Object value) {
        if (value == null) userProperties.remove(key);
        else userProperties.put(key, value);
        return this;
    }

    /** getProperty, typed */
    @SuppressWarnings("unchecked")
    public <T> T e(String key) { return (T) a(key); }

    /** getUserBareJid */
    public d_2 f() {
        Object v = a("userBareJid");
        if (v instanceof String) return d_2.a((String) v);
        return (d_2) v;
    }

    /** clear: drops the session properties, keeps the user properties */
    public void b() { properties.clear(); }
}
