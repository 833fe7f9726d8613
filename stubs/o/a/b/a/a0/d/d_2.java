// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): stanzas.Stanza, with
// from/to/id/type and the factory that turns an element into an IQ, Message or Presence.
package o.a.b.a.a0.d;

import o.a.b.a.i_2;

public class d_2 extends f_2 {
    protected d_2(String name) { super(name); }

    protected d_2(o.a.b.a.z.b element) { super(element); }

    /** create(Element): an IQ, Message or Presence sharing the element's content */
    public static d_2 y(o.a.b.a.z.b element) {
        if (element instanceof d_2) return (d_2) element;
        switch (element.getName()) {
            case "iq": return new a(element);
            case "message": return new b(element);
            case "presence": return new c_2(element);
            default: return new d_2(element);
        }
    }

    /** createIQ */
    public static a z() { return a.L(); }

    /** getFrom */
    public i_2 C() {
        String v = a("from");
        return v == null ? null : i_2.f(v);
    }

    /** getId */
    public String D() { return a("id"); }

    /** getTo */
    public i_2 E() {
        String v = a("to");
        return v == null ? null : i_2.f(v);
    }

    /** getType; null when absent or unknown */
    public e_2 F() {
        String v = a("type");
        if (v == null) return null;
        try {
            return e_2.valueOf(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** setFrom */
    public void H(i_2 jid) { j("from", jid == null ? null : jid.toString()); }

    /** setId */
    public void I(String id) { j("id", id); }

    /** setTo */
    public void J(i_2 jid) { j("to", jid == null ? null : jid.toString()); }

    /** setType */
    public void K(e_2 type) { j("type", type == null ? null : type.name()); }

    /** getErrorCondition */
    public o.a.b.a.q.a G() { return o.a.b.a.q.a.b(c("error")); }

    protected String childText(String childName) {
        o.a.b.a.z.b child = c(childName);
        return child == null ? null : child.getValue();
    }

    protected void setChildText(String childName, String text) {
        o.a.b.a.z.b child = c(childName);
        if (text == null) {
            if (child != null) l(child);
        } else if (child == null) {
            i(new o.a.b.a.z.b(childName, text, null));
        } else {
            child.p(text);
        }
    }
}
