// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): PacketWriter.
package o.a.b.a;

public interface l_2 {
    /** write */
    void a(o.a.b.a.z.b element) throws o.a.b.a.x.a;

    /** write an IQ and call back with its answer; a null timeout takes the default */
    void b(o.a.b.a.z.b iq, Long timeout, c_2 callback) throws o.a.b.a.x.a;
}
