// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): stanzas.Message.
package o.a.b.a.a0.d;

public class b extends d_2 {
    public b(o.a.b.a.z.b element) { super(element); }

    private b() { super("message"); }

    /** create */
    public static b L() { return new b(); }

    /** getBody */
    public String M() { return childText("body"); }

    /** getSubject */
    public String N() { return childText("subject"); }

    /** getThread */
    public String O() { return childText("thread"); }

    /** setBody */
    public void P(String body) { setChildText("body", body); }

    /** setSubject */
    public void Q(String subject) { setChildText("subject", subject); }
}
