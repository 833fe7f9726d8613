// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.extensions.Extension,
// a hook MessageModule runs on each message received (a) and sent (b).
package o.a.b.a.a0.c.s;

public interface a {
    /** beforeReceive; null drops the message */
    o.a.b.a.z.b a(o.a.b.a.z.b received) throws o.a.b.a.x.a;

    /** beforeSend */
    o.a.b.a.z.b b(o.a.b.a.z.b sending) throws o.a.b.a.x.a;
}
