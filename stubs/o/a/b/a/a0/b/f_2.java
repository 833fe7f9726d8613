// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): xmpp.forms.JabberDataElement,
// a jabber:x:data form: A addTextSingleField, v addBooleanField, w addFORM_TYPE, D getField,
// E createSubmitableElement.
package o.a.b.a.a0.b;

public class f_2 extends o.a.b.a.z.b {
    public static final String XMLNS = "jabber:x:data";

    public f_2(n_2 type) {
        super("x", null, XMLNS);
        j("type", type.name());
    }

    public f_2(o.a.b.a.z.b element) { super(element); }

    private o.a.b.a.z.b field(String var, String type) {
        o.a.b.a.z.b f = null;
        for (o.a.b.a.z.b c : e("field")) if (var.equals(c.a("var"))) f = c;
        if (f == null) {
            f = i(new o.a.b.a.z.b("field"));
            f.j("var", var);
        }
        if (type != null) f.j("type", type);
        return f;
    }

    /** addTextSingleField */
    public m_2 A(String var, String value) {
        m_2 f = new m_2(field(var, "text-single"));
        f.o(value);
        return f;
    }

    /** addBooleanField */
    public b v(String var, Boolean value) {
        b f = new b(field(var, "boolean"));
        f.o(value);
        return f;
    }

    /** addFORM_TYPE */
    public void w(String value) {
        m_2 f = new m_2(field("FORM_TYPE", "hidden"));
        f.o(value);
    }

    /** getField: the field of that var (a BooleanField for boolean ones), or null */
    @SuppressWarnings("unchecked")
    public <T extends a<?>> T D(String var) {
        for (o.a.b.a.z.b c : e("field")) {
            if (var.equals(c.a("var"))) return (T) ("boolean".equals(c.a("type")) ? new b(c) : new m_2(c));
        }
        return null;
    }

    /** getFields */
    public java.util.List<a<?>> C() {
        java.util.List<a<?>> list = new java.util.ArrayList<>();
        for (o.a.b.a.z.b c : e("field")) list.add("boolean".equals(c.a("type")) ? new b(c) : new m_2(c));
        return list;
    }

    /** createSubmitableElement: a form of that type with each field's var and values */
    public o.a.b.a.z.b E(n_2 type) {
        o.a.b.a.z.b x = new o.a.b.a.z.b("x", null, XMLNS);
        x.j("type", type.name());
        for (o.a.b.a.z.b c : e("field")) {
            if (c.a("var") == null) continue;
            o.a.b.a.z.b f = x.i(new o.a.b.a.z.b("field"));
            f.j("var", c.a("var"));
            if (c.a("type") != null) f.j("type", c.a("type"));
            for (o.a.b.a.z.b v : c.e("value")) f.i(new o.a.b.a.z.b("value", v.getValue(), null));
        }
        return x;
    }
}
