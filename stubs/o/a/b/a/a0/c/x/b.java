// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.presence.PresenceStore,
// the last presence of each full JID.
package o.a.b.a.a0.c.x;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class b {
    private final Map<o.a.b.a.i_2, o.a.b.a.a0.d.c_2> presences = new ConcurrentHashMap<>();

    /** getPresence */
    public o.a.b.a.a0.d.c_2 a(o.a.b.a.i_2 jid) { return presences.get(jid); }

    /** update: keeps an available presence, forgets the JID on unavailable */
    public void b(o.a.b.a.a0.d.c_2 presence) {
        o.a.b.a.i_2 from = presence.C();
        if (from == null) return;
        if (presence.F() == o.a.b.a.a0.d.e_2.unavailable) presences.remove(from);
        else presences.put(from, presence);
    }

    /** clear */
    public void c() { presences.clear(); }
}
