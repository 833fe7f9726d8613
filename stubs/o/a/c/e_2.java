// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): j2se.J2SESessionObject.
package o.a.c;

public class e_2 extends o.a.b.a.n_2 {
}
