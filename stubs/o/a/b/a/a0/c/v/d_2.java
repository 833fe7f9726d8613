// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.muc.Occupant.
package o.a.b.a.a0.c.v;

public class d_2 {
    private final String nickname;
    private volatile o.a.b.a.a0.d.c_2 presence;

    public d_2(String nickname, o.a.b.a.a0.d.c_2 presence) {
        this.nickname = nickname;
        this.presence = presence;
    }

    /** getNickname */
    public String a() { return nickname; }

    /** getPresence */
    public o.a.b.a.a0.d.c_2 b() { return presence; }

    /** setPresence */
    public void c(o.a.b.a.a0.d.c_2 presence) { this.presence = presence; }
}
