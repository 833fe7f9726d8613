// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xmpp.forms.AbstractField, a
// <field/> of a data form: m() getFieldValue, n(v) setFieldValue, o() getVar.
package o.a.b.a.a0.b;

public abstract class a<T> extends o.a.b.a.z.b {
    protected a(o.a.b.a.z.b field) { super(field); }

    /** getFieldValue */
    public abstract T m();

    /** setFieldValue */
    public abstract void o(T value);

    /** getVar */
    public String t() { return a("var"); }

    protected String text() {
        o.a.b.a.z.b v = c("value");
        return v == null ? null : v.getValue();
    }

    protected void setText(String text) {
        for (o.a.b.a.z.b v : e("value")) l(v);
        if (text != null) i(new o.a.b.a.z.b("value", text, null));
    }
}
