// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.chat.MessageCarbonsModule
// (XEP-0280): K0 enables carbons; received/sent copies from the own account fire CarbonReceivedEvent.
package o.a.b.a.a0.c.q;

public class d_2 extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.b> {
    public static final String XMLNS = "urn:xmpp:carbons:2";

    public d_2() throws o.a.b.a.x.a {}

    @Override
    public o.a.b.a.v.a P() {
        return new o.a.b.a.v.a() {
            @Override
            public o.a.b.a.v.a a(o.a.b.a.v.a criteria) { return this; }

            @Override
            public boolean b(o.a.b.a.z.b element) {
                return "message".equals(element.getName())
                        && (element.q("received", XMLNS) != null || element.q("sent", XMLNS) != null);
            }
        };
    }

    @Override
    public Object b() { return new String[]{XMLNS}; }

    /** enable */
    public void K0(o.a.b.a.c_2 callback) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.set);
        iq.i(new o.a.b.a.z.b("enable", null, XMLNS));
        context.d().b(iq, null, callback);
    }

    @Override
    public void H0(o.a.b.a.a0.d.b message) {
        o.a.b.a.i_2 from = message.C();
        o.a.b.a.d_2 own = session().f();
        if (from != null && own != null && !from.b().equals(own)) return;
        a type = message.q("received", XMLNS) != null ? a.received : a.sent;
        o.a.b.a.z.b wrapper = message.q(type.name(), XMLNS);
        o.a.b.a.z.b forwarded = wrapper.q("forwarded", "urn:xmpp:forward:0");
        o.a.b.a.z.b inner = forwarded == null ? null : forwarded.c("message");
        if (inner == null) return;
        o.a.b.a.a0.d.b copy = (o.a.b.a.a0.d.b) o.a.b.a.a0.d.d_2.y(inner);
        o.a.b.a.i_2 peer = type == a.received ? copy.C() : copy.E();
        o.a.b.a.a0.c.q.e_2 messages = context.c().f(o.a.b.a.a0.c.q.e_2.class);
        o.a.b.a.a0.c.q.b chat = messages == null || peer == null ? null : messages.a(peer.b());
        if (chat == null && peer != null) chat = new o.a.b.a.a0.c.q.b(peer);
        fire(new b.a(session(), type, copy, chat));
    }

    /** CarbonEventType */
    public enum a {
        received, sent
    }

    /** CarbonReceivedHandler */
    public interface b {
        void D(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.c.q.d_2.a carbonType, o.a.b.a.a0.d.b message, o.a.b.a.a0.c.q.b chat);

        final class a extends o.a.b.a.w.b<b> {
            private final o.a.b.a.a0.c.q.d_2.a type;
            private final o.a.b.a.a0.d.b message;
            private final o.a.b.a.a0.c.q.b chat;

            public a(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.c.q.d_2.a type, o.a.b.a.a0.d.b message, o.a.b.a.a0.c.q.b chat) {
                super(sessionObject);
                this.type = type;
                this.message = message;
                this.chat = chat;
            }

            @Override
            protected void c(b handler) { handler.D(sessionObject, type, message, chat); }
        }
    }
}
