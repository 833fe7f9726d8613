// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): BareJID (localpart@domain).
package o.a.b.a;

public final class d_2 {
    private final String localpart;
    private final String domain;

    private d_2(String localpart, String domain) {
        this.localpart = localpart;
        this.domain = domain;
    }

    /** bareJIDInstance(String); any resource is dropped */
    public static d_2 a(String jid) {
        int slash = jid.indexOf('/');
        String bare = slash >= 0 ? jid.substring(0, slash) : jid;
        int at = bare.indexOf('@');
        return at >= 0 ? new d_2(bare.substring(0, at), bare.substring(at + 1)) : new d_2(null, bare);
    }

    /** bareJIDInstance(localpart, domain) */
    public static d_2 b(String localpart, String domain) { return new d_2(localpart, domain); }

    /** getDomain */
    public String d() { return domain; }

    /** getLocalpart */
    public String e() { return localpart; }

    @Override
    public String toString() { return localpart == null ? domain : localpart + "@" + domain; }

    @Override
    public boolean equals(Object o) { return o instanceof d_2 && toString().equals(o.toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
