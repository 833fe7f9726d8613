// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): j2se.J2SEPresenceStore, the
// in-memory store of contacts' presences.
package o.a.c;

public class d_2 extends o.a.b.a.a0.c.x.b {
}
