// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.streammng.
// StreamManagementModule (XEP-0198, without resumption): enables acks when the server offers them,
// answers <r/>, drops acknowledged stanzas, fires Enabled, Failed and (on disconnect) Unacknowledged.
package o.a.b.a.a0.c.a0;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which can request and carry out stream resumption, this stub sends enable
 * without a resume request, so a server will not offer resumption and no resumed element is ever
 * handled.
 */
public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.d_2> {
    public static final String XMLNS = "urn:xmpp:sm:3";
    private volatile boolean enabled;
    private long incoming;
    private long outgoingAcked;
    private final List<o.a.b.a.z.b> unacked = new ArrayList<>();

    @Override
    public void J0(o.a.b.a.h_2 context) {
        super.J0(context);
        context.b().a(o.a.b.a.j_2.l_2.a.class, sessionObject -> {
            o.a.b.a.z.b features = (o.a.b.a.z.b) sessionObject.a(o.a.b.a.g_2.FEATURES_KEY);
            if (features == null || features.q("sm", XMLNS) == null) return;
            synchronized (this) {
                incoming = 0;
                outgoingAcked = 0;
                unacked.clear();
            }
            o.a.b.a.z.b enable = new o.a.b.a.z.b("enable", null, XMLNS);
            try {
                write(enable);
            } catch (o.a.b.a.x.a ignored) {
            }
        });
        context.b().a(o.a.b.a.g_2.f_2.a.class, (sessionObject, element) -> {
            String n = element.getName();
            if (enabled && (n.equals("iq") || n.equals("message") || n.equals("presence"))) {
                synchronized (this) {
                    unacked.add(element);
                }
            }
        });
        context.b().a(o.a.b.a.j_2.m_2.a.class, sessionObject -> {
            List<o.a.b.a.z.b> left;
            synchronized (this) {
                enabled = false;
                left = new ArrayList<>(unacked);
                unacked.clear();
            }
            if (!left.isEmpty()) fire(new e_2.a_2(sessionObject, left));
        });
    }

    /** Counts one stanza received (called by the client for each incoming stanza). */
    public synchronized void a() {
        if (enabled) incoming++;
    }

    @Override
    public o.a.b.a.v.a P() {
        return new o.a.b.a.v.a() {
            @Override
            public o.a.b.a.v.a a(o.a.b.a.v.a criteria) { return this; }

            @Override
            public boolean b(o.a.b.a.z.b element) { return XMLNS.equals(element.a("xmlns")); }
        };
    }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.d_2 element) throws o.a.b.a.x.a {
        switch (element.getName()) {
            case "enabled":
                enabled = true;
                fire(new b.a_2(session(), "true".equals(element.a("resume")) || "1".equals(element.a("resume")), element.a("id")));
                break;
            case "failed":
                enabled = false;
                o.a.b.a.q.a condition = o.a.b.a.q.a.b(element);
                fire(new c_2.a_2(session(), condition));
                break;
            case "r":
                long h;
                synchronized (this) {
                    h = incoming;
                }
                o.a.b.a.z.b ack = new o.a.b.a.z.b("a", null, XMLNS);
                ack.j("h", Long.toString(h));
                write(ack);
                break;
            case "a":
                try {
                    long acked = Long.parseLong(element.a("h"));
                    synchronized (this) {
                        while (outgoingAcked < acked && !unacked.isEmpty()) {
                            unacked.remove(0);
                            outgoingAcked++;
                        }
                        outgoingAcked = acked;
                    }
                } catch (NumberFormatException ignored) {
                }
                break;
            default:
        }
    }

    /** StreamManagementEnabledHandler */
    public interface b {
        void G(o.a.b.a.n_2 sessionObject, Boolean resume, String resumeId);

        final class a_2 extends o.a.b.a.w.b<b> {
            private final Boolean resume;
            private final String resumeId;

            public a_2(o.a.b.a.n_2 sessionObject, Boolean resume, String resumeId) {
                super(sessionObject);
                this.resume = resume;
                this.resumeId = resumeId;
            }

            @Override
            protected void c(b handler) { handler.G(sessionObject, resume, resumeId); }
        }
    }

    /** StreamManagementFailedHandler */
    public interface c_2 {
        void u0(o.a.b.a.n_2 sessionObject, o.a.b.a.q.a condition);

        final class a_2 extends o.a.b.a.w.b<c_2> {
            private final o.a.b.a.q.a condition;

            public a_2(o.a.b.a.n_2 sessionObject, o.a.b.a.q.a condition) {
                super(sessionObject);
                this.condition = condition;
            }

            @Override
            protected void c(c_2 handler) { handler.u0(sessionObject, condition); }
        }
    }

    /** StreamResumedHandler (resumption is not done here, so it is never fired) */
    public interface d_2 {
        void g0(o.a.b.a.n_2 sessionObject, Long h, String previd);

        final class a_2 extends o.a.b.a.w.b<d_2> {
            private final Long h;
            private final String previd;

            public a_2(o.a.b.a.n_2 sessionObject, Long h, String previd) {
                super(sessionObject);
                this.h = h;
                this.previd = previd;
            }

            @Override
            protected void c(d_2 handler) { handler.g0(sessionObject, h, previd); }
        }
    }

    /** UnacknowledgedHandler */
    public interface e_2 {
        void W(o.a.b.a.n_2 sessionObject, List<o.a.b.a.z.b> elements);

        final class a_2 extends o.a.b.a.w.b<e_2> {
            private final List<o.a.b.a.z.b> elements;

            public a_2(o.a.b.a.n_2 sessionObject, List<o.a.b.a.z.b> elements) {
                super(sessionObject);
                this.elements = elements;
            }

            @Override
            protected void c(e_2 handler) { handler.W(sessionObject, elements); }
        }
    }
}
