// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.muc.MucModule (XEP-0045):
// N0 join, L0 getRoom, X0 setRoomConfiguration; room presences and groupchat/error messages fire the
// nested handlers' events (state change, you joined, new room, occupant left, presence error, message,
// message error).
package o.a.b.a.a0.c.v;

import java.util.Date;
import java.util.Set;

public class c_2 extends o.a.b.a.a0.c.b<o.a.b.a.a0.d.d_2> {
    public static final String OWNER_XMLNS = "http://jabber.org/protocol/muc#owner";
    private final a roomsManager;

    public c_2(a roomsManager) { this.roomsManager = roomsManager; }

    @Override
    public void J0(o.a.b.a.h_2 context) {
        super.J0(context);
        roomsManager.g(context);
        roomsManager.e();
        context.b().a(o.a.b.a.j_2.m_2.a.class, sessionObject -> {
            for (e_2 room : roomsManager.c()) room.setState(e_2.a.not_joined);
        });
    }

    /** Whether the element is a presence, groupchat or error message from a known room. */
    public boolean a(o.a.b.a.z.b element) {
        String from = element.a("from");
        if (from == null || roomsManager.a(o.a.b.a.d_2.a(from)) == null) return false;
        if ("presence".equals(element.getName())) return true;
        String type = element.a("type");
        return "message".equals(element.getName()) && ("groupchat".equals(type) || "error".equals(type));
    }

    @Override
    public o.a.b.a.v.a P() {
        return new o.a.b.a.v.a() {
            @Override
            public o.a.b.a.v.a a(o.a.b.a.v.a criteria) { return this; }

            @Override
            public boolean b(o.a.b.a.z.b element) { return c_2.this.a(element); }
        };
    }

    @Override
    public Object b() { return new String[]{"http://jabber.org/protocol/muc"}; }

    /** getRoom */
    public e_2 L0(o.a.b.a.d_2 roomJid) { return roomsManager.a(roomJid); }

    /** join(roomName, mucServer, nickname) */
    public e_2 N0(String roomName, String mucServer, String nickname) throws o.a.b.a.x.a {
        o.a.b.a.d_2 roomJid = o.a.b.a.d_2.b(roomName, mucServer);
        e_2 room = roomsManager.a(roomJid);
        if (room != null) return room;
        room = roomsManager.b(roomJid, nickname, null);
        roomsManager.f(room);
        room.h();
        return room;
    }

    /** setRoomConfiguration(room, form, callback) */
    public void X0(e_2 room, o.a.b.a.a0.b.f_2 form, o.a.b.a.c_2 callback) throws o.a.b.a.x.a {
        o.a.b.a.a0.d.a iq = o.a.b.a.a0.d.a.L();
        iq.K(o.a.b.a.a0.d.e_2.set);
        iq.J(o.a.b.a.i_2.h(room.e()));
        o.a.b.a.z.b query = iq.i(new o.a.b.a.z.b("query", null, OWNER_XMLNS));
        query.i(form.E(o.a.b.a.a0.b.n_2.submit));
        context.d().b(iq, null, callback);
    }

    @Override
    public void H0(o.a.b.a.a0.d.d_2 stanza) throws o.a.b.a.x.a {
        e_2 room = roomsManager.a(stanza.C().b());
        if (room == null) return;
        String nick = stanza.C().e();
        if (stanza instanceof o.a.b.a.a0.d.c_2) presence(room, nick, (o.a.b.a.a0.d.c_2) stanza);
        else if (stanza instanceof o.a.b.a.a0.d.b) message(room, nick, (o.a.b.a.a0.d.b) stanza);
    }

    private void presence(e_2 room, String nick, o.a.b.a.a0.d.c_2 presence) {
        o.a.b.a.a0.d.e_2 type = presence.F();
        if (type == o.a.b.a.a0.d.e_2.error) {
            if (room.f() == e_2.a.requested) room.setState(e_2.a.not_joined);
            fire(new q.a(session(), room, presence, nick));
            return;
        }
        if (nick == null) return;
        f_2 xUser = new f_2(presence.q("x", f_2.XMLNS));
        Set<Integer> statuses = xUser.y();
        boolean self = statuses.contains(110) || nick.equals(room.c());
        if (type == o.a.b.a.a0.d.e_2.unavailable) {
            d_2 occupant = room.occupants.remove(nick);
            if (occupant == null) occupant = new d_2(nick, presence);
            occupant.c(presence);
            fire(new p.a(session(), room, occupant, presence, xUser));
            if (self) room.setState(e_2.a.not_joined);
            return;
        }
        // A newcomer or a changed occupant presence only updates the occupants map in this stub,
        // and a nickname change is not tracked, unlike the library's MucModule, which fires
        // OccupantComes, OccupantChangedPresence and OccupantChangedNick events for these cases.
        d_2 occupant = room.occupants.get(nick);
        if (occupant == null) room.occupants.put(nick, new d_2(nick, presence));
        else occupant.c(presence);
        if (self && room.f() != e_2.a.joined) {
            room.setState(e_2.a.joined);
            fire(new t.a(session(), room, nick));
            if (statuses.contains(201)) fire(new l_2.a(session(), room));
        }
    }

    private void message(e_2 room, String nick, o.a.b.a.a0.d.b message) {
        Date timestamp = null;
        o.a.b.a.z.b delay = message.q("delay", "urn:xmpp:delay");
        if (delay != null) timestamp = new o.a.b.a.a0.f.a().b(delay.a("stamp"));
        if (timestamp == null) {
            o.a.b.a.z.b legacy = message.q("x", "jabber:x:delay");
            if (legacy != null) timestamp = new o.a.b.a.a0.f.a().b(legacy.a("stamp"));
        }
        if (timestamp == null) timestamp = new Date();
        if (message.F() == o.a.b.a.a0.d.e_2.error) {
            fire(new j_2.a(session(), message, room, nick, timestamp));
            return;
        }
        if (room.f() != e_2.a.joined) {
            room.setState(e_2.a.joined);
            fire(new t.a(session(), room, room.c()));
        }
        room.k(timestamp);
        fire(new k_2.a(session(), message, room, nick, timestamp));
    }

    /** MessageErrorHandler */
    public interface j_2 {
        void q0(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.b message, e_2 room, String nickname, Date timestamp);

        final class a extends o.a.b.a.w.b<j_2> {
            private final o.a.b.a.a0.d.b message;
            private final e_2 room;
            private final String nickname;
            private final Date timestamp;

            public a(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.b message, e_2 room, String nickname, Date timestamp) {
                super(sessionObject);
                this.message = message;
                this.room = room;
                this.nickname = nickname;
                this.timestamp = timestamp;
            }

            @Override
            protected void c(j_2 handler) { handler.q0(sessionObject, message, room, nickname, timestamp); }
        }
    }

    /** MucMessageReceivedHandler */
    public interface k_2 {
        void v(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.b message, e_2 room, String nickname, Date timestamp);

        final class a extends o.a.b.a.w.b<k_2> {
            private final o.a.b.a.a0.d.b message;
            private final e_2 room;
            private final String nickname;
            private final Date timestamp;

            public a(o.a.b.a.n_2 sessionObject, o.a.b.a.a0.d.b message, e_2 room, String nickname, Date timestamp) {
                super(sessionObject);
                this.message = message;
                this.room = room;
                this.nickname = nickname;
                this.timestamp = timestamp;
            }

            @Override
            protected void c(k_2 handler) { handler.v(sessionObject, message, room, nickname, timestamp); }
        }
    }

    /** NewRoomCreatedHandler */
    public interface l_2 {
        void x0(o.a.b.a.n_2 sessionObject, e_2 room);

        final class a extends o.a.b.a.w.b<l_2> {
            private final e_2 room;

            public a(o.a.b.a.n_2 sessionObject, e_2 room) {
                super(sessionObject);
                this.room = room;
            }

            @Override
            protected void c(l_2 handler) { handler.x0(sessionObject, room); }
        }
    }

    /** OccupantLeavedHandler */
    public interface p {
        void i(o.a.b.a.n_2 sessionObject, e_2 room, d_2 occupant, o.a.b.a.a0.d.c_2 presence, f_2 xUser);

        final class a extends o.a.b.a.w.b<p> {
            private final e_2 room;
            private final d_2 occupant;
            private final o.a.b.a.a0.d.c_2 presence;
            private final f_2 xUser;

            public a(o.a.b.a.n_2 sessionObject, e_2 room, d_2 occupant, o.a.b.a.a0.d.c_2 presence, f_2 xUser) {
                super(sessionObject);
                this.room = room;
                this.occupant = occupant;
                this.presence = presence;
                this.xUser = xUser;
            }

            @Override
            protected void c(p handler) { handler.i(sessionObject, room, occupant, presence, xUser); }
        }
    }

    /** PresenceErrorHandler */
    public interface q {
        void e0(o.a.b.a.n_2 sessionObject, e_2 room, o.a.b.a.a0.d.c_2 presence, String nickname);

        final class a extends o.a.b.a.w.b<q> {
            private final e_2 room;
            private final o.a.b.a.a0.d.c_2 presence;
            private final String nickname;

            public a(o.a.b.a.n_2 sessionObject, e_2 room, o.a.b.a.a0.d.c_2 presence, String nickname) {
                super(sessionObject);
                this.room = room;
                this.presence = presence;
                this.nickname = nickname;
            }

            @Override
            protected void c(q handler) { handler.e0(sessionObject, room, presence, nickname); }
        }
    }

    /** StateChangeHandler */
    public interface s {
        void s0(o.a.b.a.n_2 sessionObject, e_2 room, e_2.a oldState, e_2.a newState);

        final class a extends o.a.b.a.w.b<s> {
            private final e_2 room;
            private final e_2.a oldState;
            private final e_2.a newState;

            public a(o.a.b.a.n_2 sessionObject, e_2 room, e_2.a oldState, e_2.a newState) {
                super(sessionObject);
                this.room = room;
                this.oldState = oldState;
                this.newState = newState;
            }

            @Override
            protected void c(s handler) { handler.s0(sessionObject, room, oldState, newState); }
        }
    }

    /** YouJoinedHandler */
    public interface t {
        void p0(o.a.b.a.n_2 sessionObject, e_2 room, String nickname);

        final class a extends o.a.b.a.w.b<t> {
            private final e_2 room;
            private final String nickname;

            public a(o.a.b.a.n_2 sessionObject, e_2 room, String nickname) {
                super(sessionObject);
                this.room = room;
                this.nickname = nickname;
            }

            @Override
            protected void c(t handler) { handler.p0(sessionObject, room, nickname); }
        }
    }
}
