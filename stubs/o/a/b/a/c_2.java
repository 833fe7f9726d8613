// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): AsyncCallback, the answer to
// an IQ sent with a callback.
package o.a.b.a;

public interface c_2 {
    /** onSuccess */
    void a(o.a.b.a.a0.d.d_2 responseStanza);

    /** onError */
    void b(o.a.b.a.a0.d.d_2 responseStanza, q.a error);

    /** onTimeout */
    void c();
}
