// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.muc.XMucUserElement,
// the <x xmlns="http://jabber.org/protocol/muc#user"/> of a room presence.
package o.a.b.a.a0.c.v;

import java.util.HashSet;
import java.util.Set;

public class f_2 extends o.a.b.a.z.b {
    public static final String XMLNS = "http://jabber.org/protocol/muc#user";

    public f_2(o.a.b.a.z.b x) { super(x == null ? new o.a.b.a.z.b("x", null, XMLNS) : x); }

    /** getStatuses */
    public Set<Integer> y() {
        Set<Integer> codes = new HashSet<>();
        for (o.a.b.a.z.b status : e("status")) {
            try {
                codes.add(Integer.parseInt(status.a("code")));
            } catch (NumberFormatException ignored) {
            }
        }
        return codes;
    }
}
