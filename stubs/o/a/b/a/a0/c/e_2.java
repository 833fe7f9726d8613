// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.EntityTimeModule
// (XEP-0202): answers time requests; S0(jid, callback) asks an entity's time, callback d(tzo, date).
package o.a.b.a.a0.c;

import java.util.Date;
import java.util.TimeZone;

public class e_2 extends b<o.a.b.a.a0.d.a> {
    static final String XMLNS = "urn:xmpp:time";

    @Override
    public o.a.b.a.v.a P() { return crit("iq", "get", "time", XMLNS); }

    @Override
    public Object b() { return new String[]{XMLNS}; }

    @Override
    public void H0(o.a.b.a.a0.d.a stanza) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a result = resultOf(stanza);
        o.a.b.a.z.b time = result.i(new o.a.b.a.z.b("time", null, XMLNS));
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        time.i(new o.a.b.a.z.b("tzo", String.format("%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60), null));
        time.i(new o.a.b.a.z.b("utc", new o.a.b.a.a0.f.a().a(new Date()), null));
        write(result);
    }

    /** getEntityTime(JID, EntityTimeAsyncCallback) */
    public void S0(o.a.b.a.i_2 jid, a callback) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.get);
        iq.J(jid);
        iq.i(new o.a.b.a.z.b("time", null, XMLNS));
        context.d().b(iq, null, callback);
    }

    /** EntityTimeAsyncCallback: d(tzo, time) onEntityTimeReceived, b onError, c onTimeout */
    public abstract static class a implements o.a.b.a.c_2 {
        public abstract void d(String tzo, Date time);

        @Override
        public void a(o.a.b.a.a0.d.d_2 responseStanza) {
            o.a.b.a.z.b time = responseStanza.q("time", XMLNS);
            o.a.b.a.z.b tzo = time == null ? null : time.c("tzo");
            o.a.b.a.z.b utc = time == null ? null : time.c("utc");
            d(tzo == null ? null : tzo.getValue(), utc == null ? null : new o.a.b.a.a0.f.a().b(utc.getValue()));
        }
    }
}
