// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xmpp.forms.XDataType.
package o.a.b.a.a0.b;

public enum n_2 {
    cancel, form, result, submit
}
