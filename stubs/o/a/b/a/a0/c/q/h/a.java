// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.chat.xep0184.
// MessageDeliveryReceiptsExtension: answers <request/> with <received/>, and fires ReceiptReceived.
package o.a.b.a.a0.c.q.h;

public class a implements o.a.b.a.a0.c.s.a {
    public static final String XMLNS = "urn:xmpp:receipts";
    private final o.a.b.a.h_2 context;

    public a(o.a.b.a.h_2 context) { this.context = context; }

    @Override
    public o.a.b.a.z.b a(o.a.b.a.z.b received) throws o.a.b.a.x.a {
        String type = received.a("type");
        if ("error".equals(type)) return received;
        o.a.b.a.a0.d.b message = (o.a.b.a.a0.d.b) o.a.b.a.a0.d.d_2.y(received);
        if (received.q("request", XMLNS) != null && received.a("id") != null && received.a("from") != null) {
            o.a.b.a.a0.d.b answer = o.a.b.a.a0.d.b.L();
            answer.J(message.C());
            answer.I(o.a.b.a.o_2.a());
            o.a.b.a.z.b ack = answer.i(new o.a.b.a.z.b("received", null, XMLNS));
            ack.j("id", received.a("id"));
            context.d().a(answer);
        }
        o.a.b.a.z.b ack = received.q("received", XMLNS);
        if (ack != null) {
            o.a.b.a.a0.c.q.e_2 module = context.c().f(o.a.b.a.a0.c.q.e_2.class);
            o.a.b.a.a0.c.q.b chat = module == null || message.C() == null ? null : module.a(message.C().b());
            context.b().c(new a_2.a_3(context.a(), chat, message, ack.a("id")));
        }
        return received;
    }

    /**
     * Outgoing messages pass through unchanged in this stub, unlike the library's receipts
     * extension, which adds a receipt request to messages it sends.
     */
    @Override
    public o.a.b.a.z.b b(o.a.b.a.z.b sending) { return sending; }

    /** ReceiptReceivedHandler */
    public interface a_2 {
        void m0(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.c.q.b chat, o.a.b.a.a0.d.b message, String confirmedId);

        final class a_3 extends o.a.b.a.w.b<a_2> {
            private final o.a.b.a.a0.c.q.b chat;
            private final o.a.b.a.a0.d.b message;
            private final String confirmedId;

            public a_3(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.c.q.b chat, o.a.b.a.a0.d.b message, String confirmedId) {
                super(sessionObject);
                this.chat = chat;
                this.message = message;
                this.confirmedId = confirmedId;
            }

            @Override
            protected void c(a_2 handler) { handler.m0(sessionObject, chat, message, confirmedId); }
        }
    }
}
