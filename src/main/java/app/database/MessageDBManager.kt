package app.database

import android.content.ContentValues
import android.database.Cursor
import app.database.table.MessageRdTable
import app.database.table.MessageTable
import app.database.table.ReadTable
import app.database.table.RoomTable
import app.util.DateUtil
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.MessageBean
import com.obrorio.well_message.bean.MessageGuyBean
import java.util.Date
import o.a.b.a.a0.d.b

/**
 * The message store on app_message: owner_id is the own bare jid, buddy_id the peer's or room's
 * bare jid, sender_id the sender's bare jid, direction 1 for received and 0 for sent, read_count
 * 0 unread / 1 read / -1 old, status 0 sending / 1 delivered. Local ids are the message's own time
 * (its delay stamp, else now) in epoch millis × 1000 + n, n keeping them unique.
 * Deleted rows stay with is_deleted=1.
 */
object MessageDBManager {
    val instance get() = this

    private val table = MessageTable.tableName
    private val issuedIds = HashSet<Long>()

    /** The first id of this millisecond that no stored row holds and no row built before took. */
    @Synchronized
    private fun nextId(millis: Long): Long {
        val first = millis * 1000
        var id = query("SELECT max(id) FROM $table WHERE id BETWEEN ? AND ?", listOf(first.toString(), (first + 999).toString())) {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) + 1 else null
        } ?: first
        while (!issuedIds.add(id)) id++
        return id
    }

    private fun csv(ids: String) = ids.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun marks(n: Int) = List(n) { "?" }.joinToString(",")

    private fun <T> query(sql: String, args: List<String>, read: (Cursor) -> T): T? =
        DatabaseManager.rawQuery(sql, args.toTypedArray())?.use(read)

    private fun update(sql: String, args: List<Any?>): Int {
        val db = DatabaseManager.database ?: return 0
        val st = db.compileStatement(sql)
        try {
            args.forEachIndexed { i, v -> if (v == null) st.bindNull(i + 1) else st.bindString(i + 1, v.toString()) }
            return st.executeUpdateDelete()
        } finally {
            st.close()
        }
    }

    private fun string(c: Cursor, name: String): String? =
        c.getColumnIndex(name).let { if (it < 0 || c.isNull(it)) null else c.getString(it) }

    /** The user id (chat) or room id (any other type) of a jid. */
    private fun numberOf(jid: String, type: String?): Int? =
        if (type == "chat") UserStore.getProfileByAccount(jid)?.id?.toInt()
        else RoomDao.getRoomByJid(jid)?.id ?: UserStore.getProfileByAccount(jid)?.id?.toInt()

    /** The jid of a user id (chat) or room id (any other type). */
    private fun jidOf(id: Int, type: String?): String? =
        if (type == "chat") UserStore.getProfileById(id)?.jid else RoomDao.getRoomById(id)?.jid

    private fun toBean(c: Cursor): MessageBean {
        val type = string(c, "type")
        val sender = (string(c, "senderId") ?: string(c, "sender_id"))?.let { UserStore.getProfileByAccount(it) }
        return MessageBean(
            c.getLong(c.getColumnIndex("id")),
            string(c, "create_time") ?: string(c, "send_time"),
            string(c, "name") ?: sender?.name,
            type,
            string(c, "direction")?.toIntOrNull() ?: 0,
            string(c, "body"),
            string(c, "owner_id")?.let { UserStore.getProfileByAccount(it)?.id?.toInt() } ?: -1,
            string(c, "buddy_id")?.let { numberOf(it, type) },
            string(c, "read_count")?.toIntOrNull() ?: 0,
            string(c, "status")?.toIntOrNull(),
            sender?.id?.toInt(),
            string(c, "server_id")
        )
    }

    private fun beans(sql: String, args: List<String>): List<MessageBean> =
        query(sql, args) { c -> generateSequence { if (c.moveToNext()) toBean(c) else null }.toList() } ?: emptyList()

    /** A row for a message: sender and peer taken from its from/to against the owner's jid. */
    private fun values(ownerJid: String, msg: b, incoming: Boolean? = null): ContentValues {
        val type = msg.F()?.name ?: "chat"
        val from = msg.C()
        val to = msg.E()
        val cv = ContentValues()
        val received: Boolean
        if (type == "chat") {
            received = incoming ?: (from?.b()?.toString() != ownerJid)
            cv.put("buddy_id", (if (received) from else to)?.b()?.toString())
            cv.put("sender_id", if (received) from?.b()?.toString() else ownerJid)
        } else {
            // A room message comes from room/member-jid; one being sent may carry only the room as to
            received = incoming ?: (from?.e() != ownerJid)
            cv.put("buddy_id", (from ?: to)?.b()?.toString())
            cv.put("sender_id", if (received) from?.e() else ownerJid)
        }
        val millis = msg.c("delay")?.a("stamp")?.let { DateUtil.parseTimestamp(it) } ?: DateUtil.getCurrentMillis()
        val time = DateUtil.formatTime(millis)
        cv.put("id", nextId(millis))
        cv.put("server_id", msg.D())
        cv.put("owner_id", ownerJid)
        cv.put("type", type)
        cv.put("body", msg.M())
        cv.put("subject", msg.N())
        cv.put("send_time", time)
        cv.put("create_time", time)
        cv.put("update_time", time)
        cv.put("direction", if (received) 1 else 0)
        cv.put("read_count", if (received) 0 else 1)
        cv.put("status", 1)
        cv.put("is_deleted", 0)
        cv.put("isOfflineMsg", 0)
        return cv
    }

    /** REPLACE one row; a delete command stored earlier for its server id marks it deleted. */
    private fun replace(cv: ContentValues): Long {
        val db = DatabaseManager.database ?: return -1
        val pending = query(
            "SELECT id FROM ${MessageRdTable.tableName} WHERE rd_type='sddz:delete-message' AND server_id=? AND user_id=?",
            listOf(cv.getAsString("server_id") ?: "", cv.getAsString("owner_id") ?: "")
        ) { it.moveToFirst() } == true
        if (pending) cv.put("is_deleted", 1)
        val keys = cv.keySet().toList()
        db.execSQL("REPLACE INTO $table (${keys.joinToString(",")}) VALUES (${marks(keys.size)})", keys.map { cv.get(it) }.toTypedArray())
        return cv.getAsLong("id")
    }

    /** Stores a message unless this owner already has its server id. */
    @Synchronized
    private fun store(ownerJid: String, msg: b): Boolean {
        if (getMessageIdByServerId(msg.D() ?: return false, ownerJid) != -1L) return false
        return replace(values(ownerJid, msg)) != -1L
    }

    fun insertReceivedMessage(ownerJid: String, msg: b): Boolean = store(ownerJid, msg)

    fun saveMessage(account: String, msg: b): Boolean = store(account, msg)

    fun saveIncomingMessage(account: String, msg: b, flag: Boolean): Boolean = store(account, msg)

    /** Inserts (id -1) or rewrites an outgoing room message; returns its local id. */
    @Synchronized
    fun insertMessage(id: Long, ownerJid: String, msg: b, status: Int, flag: Boolean, readCount: Int, body: String): Long {
        val cv = values(ownerJid, msg, false)
        if (id != -1L) cv.put("id", id)
        cv.put("body", body)
        cv.put("status", status)
        cv.put("read_count", readCount)
        return replace(cv)
    }

    /** Inserts (id -1) or rewrites an outgoing chat message; returns its local id. */
    fun insertSendMessage(id: Long, ownerJid: String, msg: b, status: Int, body: String): Long =
        insertMessage(id, ownerJid, msg, status, false, 0, body)

    /** Stores a room message again under an existing local id. */
    @Synchronized
    fun insertSafeMucMessage(id: Long, account: String, msg: b, status: Int, flag: Boolean, readCount: Int) {
        val cv = values(account, msg)
        cv.put("id", id)
        cv.put("status", status)
        cv.put("read_count", readCount)
        replace(cv)
    }

    fun buildMessageValues(fromName: String, msg: b, flag: Boolean): ContentValues = values(fromName, msg)

    fun buildRoomMessageValues(fromName: String, msg: b, isIncoming: Boolean, flag: Boolean): ContentValues =
        values(fromName, msg, isIncoming)

    /** Writes the rows in one transaction. */
    @Synchronized
    fun batchInsertMessages(values: Collection<ContentValues>) {
        val db = DatabaseManager.database ?: return
        db.beginTransaction()
        try {
            values.forEach { replace(it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Local id of the owner's message with this server id, -1 if none. */
    fun getMessageIdByServerId(serverId: String, ownerJid: String): Long =
        query("SELECT id FROM $table WHERE server_id=? AND owner_id=?", listOf(serverId, ownerJid)) {
            if (it.moveToFirst()) it.getLong(0) else -1L
        } ?: -1L

    fun findDuplicateMessageId(serverId: String, account: String, msg: b): Long = getMessageIdByServerId(serverId, account)

    /** Local id of a stored copy that is being resent, -1 if none. */
    fun getOfflineMessageId(serverId: String, account: String): Long =
        query("SELECT id FROM $table WHERE server_id=? AND owner_id=? AND isOfflineMsg=1", listOf(serverId, account)) {
            if (it.moveToFirst()) it.getLong(0) else -1L
        } ?: -1L

    fun markOfflineMessage(id: Long) {
        update("UPDATE $table SET isOfflineMsg=1 WHERE id=?", listOf(id))
    }

    /** Marks the owner's message (by server id, or local id from the page) read and delivered. */
    fun markMessageRead(serverId: String, ownerJid: String) {
        update("UPDATE $table SET read_count=1, status=1, isOfflineMsg=0 WHERE owner_id=? AND (server_id=? OR id=?)", listOf(ownerJid, serverId, serverId))
    }

    /** Marks local ids "3,7,9" read once the server has taken their read receipts. */
    fun updateServerRead(idsCsv: String): Int {
        val ids = csv(idsCsv)
        if (ids.isEmpty()) return 0
        return update("UPDATE $table SET read_count=1 WHERE id IN (${marks(ids.size)})", ids)
    }

    fun updateMessageBody(id: Long, body: String) {
        update("UPDATE $table SET body=? WHERE id=?", listOf(body, id))
    }

    /** Applies a revoke: the stored message with the command's id takes the command's body. */
    fun updateMessageByServerId(msg: b) {
        update("UPDATE $table SET body=?, update_time=? WHERE server_id=? AND owner_id=?",
            listOf(msg.M(), DateUtil.getCurrentTimeString(), msg.D(), msg.E().b().toString()))
    }

    /** Of the comma-separated server ids, those this owner has stored. */
    fun getServerIds(serverIdsCsv: String, ownerJid: String): List<String> {
        val ids = csv(serverIdsCsv)
        if (ids.isEmpty()) return emptyList()
        return query("SELECT server_id FROM $table WHERE owner_id=? AND server_id IN (${marks(ids.size)})", listOf(ownerJid) + ids) { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        } ?: emptyList()
    }

    fun deleteMessagesByIds(serverIdsCsv: String, ownerJid: String) {
        val ids = csv(serverIdsCsv)
        if (ids.isEmpty()) return
        update("UPDATE $table SET is_deleted=1 WHERE owner_id=? AND server_id IN (${marks(ids.size)})", listOf(ownerJid) + ids)
    }

    /** Local ids "3,7" → their server ids, comma-separated. */
    fun getServerIdsString(localIdsCsv: String, account: String): String {
        val ids = csv(localIdsCsv)
        if (ids.isEmpty()) return ""
        return query("SELECT server_id FROM $table WHERE owner_id=? AND id IN (${marks(ids.size)})", listOf(account) + ids) { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.joinToString(",")
        } ?: ""
    }

    fun getMessageBean(id: Long): MessageBean? = beans("SELECT * FROM $table WHERE id=?", listOf(id.toString())).firstOrNull()

    fun queryMessages(sql: String): List<MessageBean> = beans(sql, emptyList())

    /** A page of a conversation older than lastId (≤0: from the newest), newest first. */
    fun loadOlderMessages(lastId: Long, size: Int, buddyId: Int, ownerId: Int, type: String): List<MessageBean> {
        val buddy = jidOf(buddyId, type) ?: return emptyList()
        val owner = UserStore.getProfileById(ownerId)?.jid ?: return emptyList()
        val before = if (lastId <= 0) Long.MAX_VALUE else lastId
        return beans("SELECT * FROM $table WHERE owner_id=? AND buddy_id=? AND id<? AND is_deleted!=1 AND type!='normal' ORDER BY id DESC LIMIT ?",
            listOf(owner, buddy, before.toString(), size.toString()))
    }

    /** A page of a conversation newer than lastId, oldest first. */
    fun loadNewerMessages(lastId: Long, buddyId: Int, ownerId: Int, type: String, size: Int): List<MessageBean> {
        val buddy = jidOf(buddyId, type) ?: return emptyList()
        val owner = UserStore.getProfileById(ownerId)?.jid ?: return emptyList()
        return beans("SELECT * FROM $table WHERE owner_id=? AND buddy_id=? AND id>? AND is_deleted!=1 AND type!='normal' ORDER BY id ASC LIMIT ?",
            listOf(owner, buddy, lastId.toString(), size.toString()))
    }

    /** One row per conversation: its newest message and the count of unread received ones. */
    private fun conversations(ownerJid: String, buddyJid: String?): ArrayList<MessageGuyBean> {
        val list = ArrayList<MessageGuyBean>()
        val ownerId = UserStore.getProfileByAccount(ownerJid)?.id
        val sql = "SELECT m.*, (SELECT count(*) FROM $table u WHERE u.owner_id=m.owner_id AND u.buddy_id=m.buddy_id" +
                " AND u.direction=1 AND u.read_count=0 AND u.is_deleted!=1) AS new_count FROM $table m WHERE m.id IN" +
                " (SELECT max(id) FROM $table WHERE owner_id=? AND is_deleted!=1 AND type!='normal'" +
                (if (buddyJid == null) "" else " AND buddy_id=?") + " GROUP BY buddy_id) ORDER BY m.id DESC"
        query(sql, listOfNotNull(ownerJid, buddyJid)) { c ->
            while (c.moveToNext()) {
                val jid = string(c, "buddy_id") ?: continue
                val type = if (string(c, "type") == "chat") "chat" else "groupchat"
                val sender = string(c, "sender_id")?.let { UserStore.getProfileByAccount(it) }
                val user = if (type == "chat") UserStore.getProfileByAccount(jid) else null
                val room = if (type == "chat") null else RoomDao.getRoomByJid(jid)
                val id = user?.id?.toInt() ?: room?.id ?: continue
                // is_top/is_star/is_deleted come from the buddy flags the server keeps
                val flags = query("SELECT is_top, is_star, is_deleted FROM app_buddy WHERE buddy_id=? AND owner_id=? ORDER BY id DESC LIMIT 1",
                    listOf(id.toString(), ownerId.toString())) { f ->
                    if (f.moveToFirst()) listOf(f.getInt(0), f.getInt(1), f.getInt(2)) else null
                }
                list.add(MessageGuyBean(
                    id = id,
                    name = user?.name ?: room?.name,
                    sender_name = sender?.name,
                    abstract = string(c, "body"),
                    new_count = c.getInt(c.getColumnIndex("new_count")),
                    last_time = string(c, "create_time"),
                    subject = room?.subject,
                    is_deleted = flags?.get(2) == 1,
                    is_top = flags?.get(0),
                    is_star = flags?.get(1),
                    last_message_type = string(c, "type"),
                    type = type,
                    avatar = user?.avatar ?: room?.avatar?.takeIf { it.startsWith("{") },
                    jid = jid,
                    buddy_id = jid
                ))
            }
        }
        return list
    }

    fun getConversationList(ownerJid: String): ArrayList<MessageGuyBean> = conversations(ownerJid, null)

    fun getSingleConversation(buddyId: Int, ownerJid: String, type: String): MessageGuyBean? =
        jidOf(buddyId, type)?.let { conversations(ownerJid, it).firstOrNull() }

    /** Time of the owner's newest stored message, null when there is none. */
    fun getLastMessageTime(ownerJid: String): String? =
        query("SELECT create_time FROM $table WHERE owner_id=? ORDER BY create_time DESC LIMIT 1", listOf(ownerJid)) {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /** Time of the newest message with a buddy (user id for "chat", room id otherwise) of the logged-in user; null if none. */
    fun getLastMessageTime(buddyId: Long?, type: String?): Date? {
        val owner = UserProfileHolder.getUserProfile()?.jid ?: return null
        val buddy = buddyId?.let { jidOf(it.toInt(), type) } ?: return null
        return query("SELECT create_time FROM $table WHERE owner_id=? AND buddy_id=? AND is_deleted!=1 ORDER BY create_time DESC LIMIT 1", listOf(owner, buddy)) {
            if (it.moveToFirst()) DateUtil.parseDate(it.getString(0)) else null
        }
    }

    /** Whether the user's id is among the readers stored for a server id. */
    fun isReadByUser(serverId: String, userId: Long?): Boolean {
        if (userId == null) return false
        return query("SELECT reader_ids FROM ${ReadTable.tableName} WHERE server_id=?", listOf(serverId)) {
            it.moveToFirst() && csv(it.getString(0) ?: "").contains(userId.toString())
        } == true
    }

    /** Read counts of the user's messages whose read record changed after maxTime (all if null), by local id. */
    fun getReadCounts(maxTime: String?, userId: Int): Map<Long, Int> {
        val owner = UserStore.getProfileById(userId)?.jid ?: return emptyMap()
        val sql = "SELECT m.id, r.read_count FROM ${ReadTable.tableName} r JOIN $table m ON m.server_id=r.server_id WHERE m.owner_id=?" +
                if (maxTime == null) "" else " AND r.update_time>?"
        return query(sql, listOfNotNull(owner, maxTime)) { c ->
            val map = HashMap<Long, Int>()
            while (c.moveToNext()) map[c.getLong(0)] = c.getInt(1)
            map
        } ?: emptyMap()
    }

    fun updateRoomSubject(roomJid: String, subject: String): Int {
        val count = update("UPDATE ${RoomTable.tableName} SET subject=? WHERE jid=?", listOf(subject, roomJid))
        RoomDao.clearCache()
        return count
    }
}
