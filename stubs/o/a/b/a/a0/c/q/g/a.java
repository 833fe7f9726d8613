// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.chat.xep0085.ChatState.
package o.a.b.a.a0.c.q.g;

public enum a {
    active, composing, gone, inactive, paused;

    public static final String XMLNS = "http://jabber.org/protocol/chatstates";

    public static a fromElement(o.a.b.a.z.b element) {
        if (element == null || !XMLNS.equals(element.n())) return null;
        for (a v : values()) if (v.name().equals(element.getName())) return v;
        return null;
    }
}
