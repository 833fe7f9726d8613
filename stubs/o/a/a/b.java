// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): android.Jaxmpp, the client the
// app creates with its session object (see j_2 for what it does).
package o.a.a;

public class b extends o.a.b.a.j_2 {
    public b(o.a.b.a.n_2 sessionObject) { super(sessionObject); }
}
