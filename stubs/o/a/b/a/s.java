// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): XmppModulesManager, the
// module registry.
package o.a.b.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class s {
    private final List<r> modules = new CopyOnWriteArrayList<>();
    private final h_2 context;

    public s(h_2 context) { this.context = context; }

    /** register; returns the module */
    public <T extends r> T e(T module) {
        modules.add(module);
        module.J0(context);
        return module;
    }

    /** getModule */
    public <T> T f(Class<T> type) {
        for (r m : modules) if (type.isInstance(m)) return type.cast(m);
        return null;
    }

    /** findModules: those whose criteria match the element */
    public List<r> a(o.a.b.a.z.b element) {
        List<r> result = new ArrayList<>();
        for (r m : modules) {
            o.a.b.a.v.a c = m.P();
            if (c != null && c.b(element)) result.add(m);
        }
        return result;
    }
}
