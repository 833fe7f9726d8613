// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.presence.PresenceModule:
// sends the own presence (from the factory set with R0) after login or on Q0, keeps contacts' presences
// in the store set with S0, and fires ContactAvailable, ContactChangedPresence, ContactUnavailable,
// ContactUnsubscribed and SubscribeRequest.
package o.a.b.a.a0.c.x;

public class a extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.c_2> {
    public static final String OWN_PRESENCE_FACTORY_KEY = "PresenceModule#OWN_PRESENCE_STANZA_FACTORY";
    public static final String PRESENCE_STORE_KEY = "PresenceModule#PRESENCE_STORE";
    private final b defaultStore = new b() {};

    /** setOwnPresenceStanzaFactory */
    public static void R0(o.a.b.a.n_2 sessionObject, i_2 factory) { sessionObject.d(OWN_PRESENCE_FACTORY_KEY, factory); }

    /** setPresenceStore */
    public static void S0(o.a.b.a.n_2 sessionObject, b store) { sessionObject.d(PRESENCE_STORE_KEY, store); }

    @Override
    public void J0(o.a.b.a.h_2 context) {
        super.J0(context);
        context.b().a(o.a.b.a.j_2.l_2.a.class, sessionObject -> {
            try {
                Q0();
            } catch (o.a.b.a.x.a ignored) {
            }
        });
        context.b().a(o.a.b.a.j_2.m_2.a.class, sessionObject -> store().c());
    }

    private b store() {
        Object s = session().a(PRESENCE_STORE_KEY);
        return s instanceof b ? (b) s : defaultStore;
    }

    /** sendInitialPresence: the factory's presence, or a plain available one */
    public void Q0() throws o.a.b.a.x.a {
        Object f = session().a(OWN_PRESENCE_FACTORY_KEY);
        o.a.b.a.a0.d.c_2 presence = f instanceof i_2 ? ((i_2) f).a(session()) : o.a.b.a.a0.d.c_2.L();
        if (presence != null) write(presence);
    }

    @Override
    public o.a.b.a.v.a P() { return crit("presence", null, null, null); }

    @Override
    public Object b() { return null; }

    @Override
    public void H0(o.a.b.a.a0.d.c_2 presence) {
        o.a.b.a.i_2 from = presence.C();
        if (from == null) return;
        o.a.b.a.a0.d.e_2 type = presence.F();
        if (type == o.a.b.a.a0.d.e_2.subscribe) {
            fire(new j_2.a_2(session(), presence, from.b()));
        } else if (type == o.a.b.a.a0.d.e_2.unsubscribed) {
            fire(new h_2.a_2(session(), presence, from.b()));
        } else if (type == o.a.b.a.a0.d.e_2.unavailable) {
            store().b(presence);
            fire(new g_2.a_2(session(), presence, from, presence.O()));
        } else if (type == null) {
            // The store here is keyed by full JID, so the choice between ContactAvailable and
            // ContactChangedPresence rests on whether that one resource had a stored presence, and
            // each new resource of a contact fires ContactAvailable; the library's PresenceStore
            // judges availability per bare JID.
            o.a.b.a.a0.d.c_2 before = store().a(from);
            store().b(presence);
            if (before == null) fire(new e_2.a_2(session(), presence, from, presence.N(), presence.O(), presence.M()));
            else fire(new f_2.a_2(session(), presence, from, presence.N(), presence.O(), presence.M()));
        }
    }

    /** ContactAvailableHandler */
    public interface e_2 {
        void E0(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.i_2 jid, o.a.b.a.a0.d.c_2.a show, String status, Integer priority);

        final class a_2 extends o.a.b.a.w.b<e_2> {
            private final o.a.b.a.a0.d.c_2 stanza;
            private final o.a.b.a.i_2 jid;
            private final o.a.b.a.a0.d.c_2.a show;
            private final String status;
            private final Integer priority;

            public a_2(o.a.b.a.n_2 so, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.i_2 jid, o.a.b.a.a0.d.c_2.a show, String status, Integer priority) {
                super(so);
                this.stanza = stanza;
                this.jid = jid;
                this.show = show;
                this.status = status;
                this.priority = priority;
            }

            @Override
            protected void c(e_2 handler) { handler.E0(sessionObject, stanza, jid, show, status, priority); }
        }
    }

    /** ContactChangedPresenceHandler */
    public interface f_2 {
        void L(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.i_2 jid, o.a.b.a.a0.d.c_2.a show, String status, Integer priority);

        final class a_2 extends o.a.b.a.w.b<f_2> {
            private final o.a.b.a.a0.d.c_2 stanza;
            private final o.a.b.a.i_2 jid;
            private final o.a.b.a.a0.d.c_2.a show;
            private final String status;
            private final Integer priority;

            public a_2(o.a.b.a.n_2 so, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.i_2 jid, o.a.b.a.a0.d.c_2.a show, String status, Integer priority) {
                super(so);
                this.stanza = stanza;
                this.jid = jid;
                this.show = show;
                this.status = status;
                this.priority = priority;
            }

            @Override
            protected void c(f_2 handler) { handler.L(sessionObject, stanza, jid, show, status, priority); }
        }
    }

    /** ContactUnavailableHandler */
    public interface g_2 {
        void J(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.i_2 jid, String status);

        final class a_2 extends o.a.b.a.w.b<g_2> {
            private final o.a.b.a.a0.d.c_2 stanza;
            private final o.a.b.a.i_2 jid;
            private final String status;

            public a_2(o.a.b.a.n_2 so, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.i_2 jid, String status) {
                super(so);
                this.stanza = stanza;
                this.jid = jid;
                this.status = status;
            }

            @Override
            protected void c(g_2 handler) { handler.J(sessionObject, stanza, jid, status); }
        }
    }

    /** ContactUnsubscribedHandler */
    public interface h_2 {
        void R(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.d_2 jid);

        final class a_2 extends o.a.b.a.w.b<h_2> {
            private final o.a.b.a.a0.d.c_2 stanza;
            private final o.a.b.a.d_2 jid;

            public a_2(o.a.b.a.n_2 so, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.d_2 jid) {
                super(so);
                this.stanza = stanza;
                this.jid = jid;
            }

            @Override
            protected void c(h_2 handler) { handler.R(sessionObject, stanza, jid); }
        }
    }

    /** OwnPresenceStanzaFactory */
    public interface i_2 {
        o.a.b.a.a0.d.c_2 a(o.a.b.a.n_2 sessionObject);
    }

    /** SubscribeRequestHandler */
    public interface j_2 {
        void t(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.d_2 jid);

        final class a_2 extends o.a.b.a.w.b<j_2> {
            private final o.a.b.a.a0.d.c_2 stanza;
            private final o.a.b.a.d_2 jid;

            public a_2(o.a.b.a.n_2 so, o.a.b.a.a0.d.c_2 stanza, o.a.b.a.d_2 jid) {
                super(so);
                this.stanza = stanza;
                this.jid = jid;
            }

            @Override
            protected void c(j_2 handler) { handler.t(sessionObject, stanza, jid); }
        }
    }
}
