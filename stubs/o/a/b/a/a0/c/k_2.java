// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.ResourceBinderModule;
// the bind itself is done by the connector, which stores the bound JID in the session.
package o.a.b.a.a0.c;

public class k_2 extends b<o.a.b.a.a0.d.a> {
    public static final String BINDED_RESOURCE_JID = "BINDED_RESOURCE_JID";

    /** getBindedJID */
    public static o.a.b.a.i_2 f(o.a.b.a.n_2 sessionObject) {
        return (o.a.b.a.i_2) sessionObject.a(BINDED_RESOURCE_JID);
    }

    @Override
    public o.a.b.a.v.a P() { return null; }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.a stanza) {}
}
