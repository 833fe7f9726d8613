// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): XmppModule. Every incoming
// element that P() (getCriteria) matches is handed to I0 (process).
package o.a.b.a;

public interface r {
    /** getCriteria; null takes nothing */
    o.a.b.a.v.a P();

    /** getFeatures */
    Object b();

    /** process */
    void I0(o.a.b.a.z.b element) throws o.a.b.a.x.a;

    /** called when registered, with the client's context */
    default void J0(h_2 context) {}
}
