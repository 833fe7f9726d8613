// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.chat.Chat, a 1:1
// conversation with one JID.
package o.a.b.a.a0.c.q;

public class b {
    private volatile o.a.b.a.i_2 jid;

    public b(o.a.b.a.i_2 jid) { this.jid = jid; }

    /** getJid */
    public o.a.b.a.i_2 a() { return jid; }

    /** setJid */
    public void b(o.a.b.a.i_2 jid) { this.jid = jid; }

    @Override
    public String toString() { return "Chat(" + jid + ")"; }
}
