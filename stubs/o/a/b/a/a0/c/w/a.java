// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.omemo.OMEMOEncryptableMessage;
// here a plain Message wrapping the given element (no encryption is used by the app).
package o.a.b.a.a0.c.w;

public class a extends o.a.b.a.a0.d.b {
    public a(o.a.b.a.z.b element) { super(element); }
}
