// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): the chat-state handler
// (xep0085 ChatStateChangedHandler) with its event a, fired by MessageModule for each chat-state child.
package o.a.b.a.a0.c.q.g;

public interface b {
    void E(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.c.q.b chat, o.a.b.a.a0.c.q.g.a state);

    final class a extends o.a.b.a.w.b<b> {
        private final o.a.b.a.a0.c.q.b chat;
        private final o.a.b.a.a0.c.q.g.a state;

        public a(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.c.q.b chat, o.a.b.a.a0.c.q.g.a state) {
            super(sessionObject);
            this.chat = chat;
            this.state = state;
        }

        @Override
        protected void c(b handler) { handler.E(sessionObject, chat, state); }
    }
}
