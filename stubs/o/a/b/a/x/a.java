// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): exceptions.JaxmppException.
package o.a.b.a.x;

public class a extends Exception {
    public a(String message) { super(message); }

    public a(String message, Throwable cause) { super(message, cause); }
}
