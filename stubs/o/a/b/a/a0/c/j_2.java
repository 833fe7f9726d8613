// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.PingModule (XEP-0199):
// answers pings and sends them, S0(jid, callback) = ping, callback d(ms) = onPong.
package o.a.b.a.a0.c;

public class j_2 extends b<o.a.b.a.a0.d.a> {
    static final String XMLNS = "urn:xmpp:ping";

    @Override
    public o.a.b.a.v.a P() { return crit("iq", "get", "ping", XMLNS); }

    @Override
    public Object b() { return new String[]{XMLNS}; }

    @Override
    public void H0(o.a.b.a.a0.d.a stanza) throws o.a.b.a.x.a { write(resultOf(stanza)); }

    /** ping(JID, PingAsyncCallback) */
    public void S0(o.a.b.a.i_2 jid, a callback) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.get);
        iq.J(jid);
        iq.i(new o.a.b.a.z.b("ping", null, XMLNS));
        callback.sent = System.currentTimeMillis();
        context.d().b(iq, null, callback);
    }

    /** PingAsyncCallback: d(time) onPong, b onError, c onTimeout */
    public abstract static class a implements o.a.b.a.c_2 {
        long sent;

        public abstract void d(long time);

        @Override
        public void a(o.a.b.a.a0.d.d_2 responseStanza) { d(System.currentTimeMillis() - sent); }
    }
}
