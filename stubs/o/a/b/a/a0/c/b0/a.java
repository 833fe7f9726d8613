// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): a module the app only registers (vcard or workgroup); the app only
// registers it, so it takes no stanzas.
package o.a.b.a.a0.c.b0;

public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.d_2> {
    @Override
    public o.a.b.a.v.a P() { return null; }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.d_2 stanza) {}
}
