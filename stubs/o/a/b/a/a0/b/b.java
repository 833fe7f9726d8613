// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xmpp.forms.BooleanField.
package o.a.b.a.a0.b;

public class b extends a<Boolean> {
    public b(o.a.b.a.z.b field) { super(field); }

    @Override
    public Boolean m() {
        String v = text();
        return v == null ? null : ("1".equals(v) || "true".equals(v));
    }

    @Override
    public void o(Boolean value) { setText(value == null ? null : (value ? "1" : "0")); }
}
