// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.muc.Room: joins
// (rejoin, asking history since the last message), sends groupchat messages, keeps state and occupants.
package o.a.b.a.a0.c.v;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class e_2 {
    private final long id;
    private final o.a.b.a.h_2 context;
    private final o.a.b.a.d_2 roomJid;
    private final String nickname;
    private volatile String password;
    private volatile a state = a.not_joined;
    private volatile Date lastMessageDate;
    final Map<String, d_2> occupants = new ConcurrentHashMap<>();

    public e_2(long id, o.a.b.a.h_2 context, o.a.b.a.d_2 roomJid, String nickname) {
        this.id = id;
        this.context = context;
        this.roomJid = roomJid;
        this.nickname = nickname;
    }

    public e_2(int id, o.a.b.a.h_2 context, o.a.b.a.d_2 roomJid, String nickname) {
        this((long) id, context, roomJid, nickname);
    }

    /** getNickname */
    public String c() { return nickname; }

    /** getId */
    public long d() { return id; }

    /** getRoomJid */
    public o.a.b.a.d_2 e() { return roomJid; }

    /** getState */
    public a f() { return state; }

    /** getLastMessageDate */
    public Date g() { return lastMessageDate; }

    /** rejoin: sends the join presence and returns it */
    public o.a.b.a.a0.d.c_2 h() throws o.a.b.a.x.a {
        o.a.b.a.a0.d.c_2 presence = o.a.b.a.a0.d.c_2.L();
        presence.J(o.a.b.a.i_2.i(roomJid, nickname));
        o.a.b.a.z.b x = presence.i(new o.a.b.a.z.b("x", null, "http://jabber.org/protocol/muc"));
        if (password != null) x.i(new o.a.b.a.z.b("password", password, null));
        if (lastMessageDate != null) {
            o.a.b.a.z.b history = x.i(new o.a.b.a.z.b("history"));
            history.j("since", new o.a.b.a.a0.f.a().a(lastMessageDate));
        }
        a old = state;
        state = a.requested;
        occupants.clear();
        context.d().a(presence);
        fireState(old);
        return presence;
    }

    /** getPresences: occupants by nickname */
    public Map<String, d_2> i() { return occupants; }

    /** sendMessage: a groupchat message to the room */
    public void j(o.a.b.a.a0.d.b message) throws o.a.b.a.x.a {
        message.J(o.a.b.a.i_2.h(roomJid));
        message.K(o.a.b.a.a0.d.e_2.groupchat);
        context.d().a(message);
    }

    /** setLastMessageDate */
    public void k(Date date) { this.lastMessageDate = date; }

    /** setPassword */
    public void l(String password) { this.password = password; }

    void setState(a newState) {
        a old = state;
        state = newState;
        fireState(old);
    }

    private void fireState(a old) {
        if (old != state) context.b().c(new c_2.s.a(context.a(), this, old, state));
    }

    /** State */
    public enum a {
        not_joined, requested, joined, destroyed
    }

    @Override
    public String toString() { return "Room(" + roomJid + ")"; }
}
