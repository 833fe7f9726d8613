// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): stanzas.Presence and its Show.
package o.a.b.a.a0.d;

public class c_2 extends d_2 {
    public c_2(o.a.b.a.z.b element) { super(element); }

    private c_2() { super("presence"); }

    /** create */
    public static c_2 L() { return new c_2(); }

    /** getPriority; 0 when absent */
    public Integer M() {
        String v = childText("priority");
        if (v == null) return 0;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** getShow: offline when unavailable, online when no show is given */
    public a N() {
        if (F() == e_2.unavailable) return a.offline;
        String v = childText("show");
        return v == null ? a.online : a.valueOf(v);
    }

    /** getStatus */
    public String O() { return childText("status"); }

    /** setPriority */
    public void Q(Integer priority) { setChildText("priority", priority == null ? null : priority.toString()); }

    /** setShow; online and offline write no show element */
    public void R(a show) { setChildText("show", show == null || show == a.online || show == a.offline ? null : show.name()); }

    /** setStatus */
    public void S(String status) { setChildText("status", status); }

    /** Show */
    public enum a {
        chat, online, away, xa, dnd, offline
    }
}
