// Stand-in for the XMPP client library (Tigase Jaxmpp, obfuscated names): modules.muc.AbstractRoomsManager,
// the rooms MucModule knows: b(roomJid, nickname, password) createRoomInstance, e() initialize,
// f(room) register, field b the context.
package o.a.b.a.a0.c.v;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class a {
    protected o.a.b.a.h_2 b;
    protected final Map<o.a.b.a.d_2, e_2> rooms = new ConcurrentHashMap<>();

    /** createRoomInstance */
    protected abstract e_2 b(o.a.b.a.d_2 roomJid, String nickname, String password);

    /** initialize */
    public void e() {}

    /** register */
    public void f(e_2 room) { rooms.put(room.e(), room); }

    /** get */
    public e_2 a(o.a.b.a.d_2 roomJid) { return rooms.get(roomJid); }

    /** getRooms */
    public Collection<e_2> c() { return new ArrayList<>(rooms.values()); }

    /** remove */
    public boolean d(e_2 room) { return rooms.remove(room.e()) != null; }

    /** setContext */
    public void g(o.a.b.a.h_2 context) { this.b = context; }
}
