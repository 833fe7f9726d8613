// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xml.XMLException.
package o.a.b.a.z;

public class f_2 extends o.a.b.a.x.a {
    public f_2(String message) { super(message); }
}
