// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): stanzas.IQ.
package o.a.b.a.a0.d;

public class a extends d_2 {
    public a(o.a.b.a.z.b element) { super(element); }

    private a() { super("iq"); }

    /** create */
    public static a L() { return new a(); }

    /** getQuery */
    public o.a.b.a.z.b M() { return c("query"); }
}
