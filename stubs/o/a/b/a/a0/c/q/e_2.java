// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.chat.MessageModule:
// takes 1:1 messages (not groupchat, not from a room, not carbons or archive results), runs the
// extensions, keeps one Chat per bare JID, fires ChatUpdated, ChatStateChanged and MessageReceived;
// Q0 sends a message.
package o.a.b.a.a0.c.q;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class e_2 extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.b> {
    private final List<o.a.b.a.a0.c.s.a> extensions = new CopyOnWriteArrayList<>();
    private final Map<o.a.b.a.d_2, b> chats = new ConcurrentHashMap<>();

    @Override
    public o.a.b.a.v.a P() {
        return new o.a.b.a.v.a() {
            @Override
            public o.a.b.a.v.a a(o.a.b.a.v.a criteria) { return this; }

            @Override
            public boolean b(o.a.b.a.z.b element) {
                if (!"message".equals(element.getName()) || "groupchat".equals(element.a("type"))) return false;
                if (element.q("result", "urn:xmpp:mam:1") != null || element.q("result", "urn:xmpp:mam:2") != null) return false;
                if (element.q("received", d_2_XMLNS) != null || element.q("sent", d_2_XMLNS) != null) return false;
                String from = element.a("from");
                if (from == null || !"error".equals(element.a("type"))) return true;
                o.a.b.a.a0.c.v.c_2 muc = context.c().f(o.a.b.a.a0.c.v.c_2.class);
                return muc == null || muc.L0(o.a.b.a.d_2.a(from)) == null;
            }
        };
    }

    private static final String d_2_XMLNS = "urn:xmpp:carbons:2";

    @Override
    public Object b() { return new String[]{o.a.b.a.a0.c.q.g.a.XMLNS, "urn:xmpp:receipts"}; }

    /** addExtension */
    public void K0(o.a.b.a.a0.c.s.a extension) { extensions.add(extension); }

    @Override
    public void H0(o.a.b.a.a0.d.b message) throws o.a.b.a.x.a {
        o.a.b.a.z.b element = message;
        for (o.a.b.a.a0.c.s.a ext : extensions) {
            element = ext.a(element);
            if (element == null) return;
        }
        o.a.b.a.i_2 from = message.C();
        b chat = null;
        if (from != null) {
            chat = chats.get(from.b());
            if (chat == null) {
                // A chat is created here without firing any chat-created event, unlike the
                // library's message module, which announces new chats to its handlers.
                chat = new b(from);
                chats.put(from.b(), chat);
            } else if (!from.equals(chat.a())) {
                chat.b(from);
                fire(new c_2.a(session(), chat));
            }
        }
        for (o.a.b.a.z.b child : message.f(o.a.b.a.a0.c.q.g.a.XMLNS)) {
            o.a.b.a.a0.c.q.g.a state = o.a.b.a.a0.c.q.g.a.fromElement(child);
            if (state != null) fire(new o.a.b.a.a0.c.q.g.b.a(session(), chat, state));
        }
        fire(new d_2.a(session(), chat, message));
    }

    /** The chat kept for a bare JID, or null. */
    public b a(o.a.b.a.d_2 jid) { return chats.get(jid); }

    /** sendMessage */
    public void Q0(o.a.b.a.a0.d.b message) throws o.a.b.a.x.a {
        o.a.b.a.z.b element = message;
        for (o.a.b.a.a0.c.s.a ext : extensions) element = ext.b(element);
        if (message.D() == null && Boolean.TRUE.equals(session().a("AUTOADD_STANZA_ID_KEY"))) message.I(o.a.b.a.o_2.a());
        write(message);
    }

    /** ChatUpdatedHandler */
    public interface c_2 {
        void s(o.a.b.a.n_2 sessionObject, b chat);

        final class a extends o.a.b.a.w.b<c_2> {
            private final b chat;

            public a(o.a.b.a.n_2 sessionObject, b chat) {
                super(sessionObject);
                this.chat = chat;
            }

            @Override
            protected void c(c_2 handler) { handler.s(sessionObject, chat); }
        }
    }

    /** MessageReceivedHandler */
    public interface d_2 {
        void k0(o.a.b.a.n_2 sessionObject, b chat, o.a.b.a.a0.d.b message);

        final class a extends o.a.b.a.w.b<d_2> {
            private final b chat;
            private final o.a.b.a.a0.d.b message;

            public a(o.a.b.a.n_2 sessionObject, b chat, o.a.b.a.a0.d.b message) {
                super(sessionObject);
                this.chat = chat;
                this.message = message;
            }

            @Override
            protected void c(d_2 handler) { handler.k0(sessionObject, chat, message); }
        }
    }
}
