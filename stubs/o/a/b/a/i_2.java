// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): JID (bare JID plus resource).
package o.a.b.a;

public final class i_2 {
    private final d_2 bare;
    private final String resource;

    private i_2(d_2 bare, String resource) {
        this.bare = bare;
        this.resource = resource;
    }

    /** jidInstance(String) */
    public static i_2 f(String jid) {
        int slash = jid.indexOf('/');
        return new i_2(d_2.a(jid), slash >= 0 ? jid.substring(slash + 1) : null);
    }

    /** jidInstance(BareJID) */
    public static i_2 h(d_2 bare) { return new i_2(bare, null); }

    /** jidInstance(BareJID, resource) */
    public static i_2 i(d_2 bare, String resource) { return new i_2(bare, resource); }

    /** getBareJid */
    public d_2 b() { return bare; }

    /** getDomain */
    public String c() { return bare.d(); }

    /** getLocalpart */
    public String d() { return bare.e(); }

    /** getResource */
    public String e() { return resource; }

    @Override
    public String toString() { return resource == null ? bare.toString() : bare + "/" + resource; }

    @Override
    public boolean equals(Object o) { return o instanceof i_2 && toString().equals(o.toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
