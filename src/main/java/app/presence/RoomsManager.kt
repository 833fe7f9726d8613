/*
 * Supplies room entries backed by RoomDao. b reuses a stored room's id and last message time, and
 * e registers every stored room of the session's user after the base setup.
 */
package app.presence

import app.database.RoomDao
import o.a.b.a.a0.c.v.a
import o.a.b.a.a0.c.v.e_2
import o.a.b.a.d_2

class RoomsManager : a() {
    var nextId = 1L;

    override fun b(bareJID: d_2?, prefix: String?, nickname: String?): e_2 {
        val roomId = RoomDao.getRoomId(bareJID.toString());
        if (roomId != -1) {
            val item = e_2(roomId, this.b, bareJID, prefix);
            // The session's own JID: a first login joins its rooms before the profile is held.
            val lastTime = RoomDao.getLastMessageTime(bareJID.toString(), this.b.a().f().toString());
            item.k(lastTime);
            return item;
        }
        // Rooms RoomDao doesn't know (-1) take ids from nextId, which starts at 1 and rises per
        // call.
        return e_2(nextId++, this.b, bareJID, prefix);
    }

    override fun e() {
        super.e();
        val roomList = RoomDao.getRoomsForUser(this.b, this.b.a().f().toString());
        for (room in roomList) {
            this.f(room);
        }
    }
}
