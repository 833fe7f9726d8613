// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xml.ElementFactory.
package o.a.b.a.z;

public final class d_2 {
    private d_2() {}

    /** create(name) */
    public static b a(String name) { return new b(name); }

    /** create(name, value, xmlns) */
    public static b b(String name, String value, String xmlns) { return new b(name, value, xmlns); }
}
