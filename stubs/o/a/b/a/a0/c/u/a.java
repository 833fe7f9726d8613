// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.mam.
// MessageArchiveManagementModule: each archived message (<result><forwarded>) fires ArchiveItemReceived.
package o.a.b.a.a0.c.u;

import java.util.Date;

/**
 * The stub only turns incoming archive results into events and offers no way to send an archive
 * query, while the library's MessageArchiveManagementModule also builds and sends the MAM queries
 * whose results it reports.
 */
public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.b> {
    private static o.a.b.a.z.b result(o.a.b.a.z.b message) {
        o.a.b.a.z.b r = message.q("result", "urn:xmpp:mam:2");
        return r != null ? r : message.q("result", "urn:xmpp:mam:1");
    }

    @Override
    public o.a.b.a.v.a P() {
        return new o.a.b.a.v.a() {
            @Override
            public o.a.b.a.v.a a(o.a.b.a.v.a criteria) { return this; }

            @Override
            public boolean b(o.a.b.a.z.b element) { return "message".equals(element.getName()) && result(element) != null; }
        };
    }

    @Override
    public Object b() { return new String[]{"urn:xmpp:mam:1", "urn:xmpp:mam:2"}; }

    @Override
    public void H0(o.a.b.a.a0.d.b message) {
        o.a.b.a.z.b result = result(message);
        o.a.b.a.z.b forwarded = result.q("forwarded", "urn:xmpp:forward:0");
        o.a.b.a.z.b inner = forwarded == null ? null : forwarded.c("message");
        if (inner == null) return;
        o.a.b.a.z.b delay = forwarded.q("delay", "urn:xmpp:delay");
        Date timestamp = delay == null ? null : new o.a.b.a.a0.f.a().b(delay.a("stamp"));
        fire(new a_2.a_3(session(), result.a("queryid"), result.a("id"), timestamp,
                (o.a.b.a.a0.d.b) o.a.b.a.a0.d.d_2.y(inner)));
    }

    /** MessageArchiveItemReceivedEventHandler */
    public interface a_2 {
        void w0(o.a.b.a.n_2 sessionObject, String queryid, String messageId, Date timestamp, o.a.b.a.a0.d.b message);

        final class a_3 extends o.a.b.a.w.b<a_2> {
            private final String queryid;
            private final String messageId;
            private final Date timestamp;
            private final o.a.b.a.a0.d.b message;

            public a_3(o.a.b.a.n_2 sessionObject, String queryid, String messageId, Date timestamp, o.a.b.a.a0.d.b message) {
                super(sessionObject);
                this.queryid = queryid;
                this.messageId = messageId;
                this.timestamp = timestamp;
                this.message = message;
            }

            @Override
            protected void c(a_2 handler) { handler.w0(sessionObject, queryid, messageId, timestamp, message); }
        }
    }
}
