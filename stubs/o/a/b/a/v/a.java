// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): criteria.Criteria, which
// decides whether a module takes an incoming element.
package o.a.b.a.v;

public interface a {
    /** add */
    a a(a criteria);

    /** match */
    boolean b(o.a.b.a.z.b element);
}
