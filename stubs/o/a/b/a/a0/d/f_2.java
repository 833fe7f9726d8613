// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): stanzas.StreamPacket, any
// top-level element of the stream.
package o.a.b.a.a0.d;

public class f_2 extends o.a.b.a.z.b {
    public f_2(String name) { super(name); }

    public f_2(o.a.b.a.z.b element) { super(element); }
}
