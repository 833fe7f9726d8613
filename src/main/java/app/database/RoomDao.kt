/*
 * Reads group-chat rooms and memberships from the app database and turns cursor rows into room,
 * member and chat-list beans. Every query goes through DatabaseManager.database, and each method
 * falls back to an empty list, null, "", -1 or the current time when that handle is null or no row
 * matches. Lookups by room id or jid share one in-memory cache keyed by both the id as text and
 * the jid; it fills on a miss and empties only through clearCache. The per-user room list and the
 * single-room lookup build each chat item and then call getLastMessageTime, which runs its own
 * query per room.
 */
package app.database

import android.text.TextUtils
import android.util.LruCache
import app.database.table.RoomTable
import app.database.table.UserTable
import app.util.DateUtil
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.MessageGuyBean
import com.obrorio.well_message.bean.MucBean
import com.obrorio.well_message.bean.MucMemberBean
import com.obrorio.well_message.bean.RoomIdsBean
import o.a.b.a.a0.c.v.e_2
import o.a.b.a.d_2
import o.a.b.a.h_2
import java.util.Date

object RoomDao {

    /**
     * LruCache's default sizing counts each entry as one, so this bound is an entry count. Id keys
     * and jid keys live in this one cache, so a room cached under its id is not found by its jid.
     */
    private val roomCache = LruCache<String, MucBean>(10 * 1024 * 1024)

    /**
     * Drops every cached room so the next getRoomById or getRoomByJid reads the table again;
     * nothing else removes entries.
     */
    fun clearCache() {
        roomCache.evictAll()
    }

    /**
     * Lists every room/user membership pair whose is_deleted is exactly 0. Rows with a NULL
     * is_deleted fail that comparison and are left out.
     */
    fun getRoomIds(): List<RoomIdsBean> {
        val list = mutableListOf<RoomIdsBean>()

        DatabaseManager.database?.rawQuery(
            "Select room_id, user_id from app_room_member m where is_deleted=0",
            null
        )?.use {
            while (it.moveToNext()) {
                list.add(
                    RoomIdsBean(
                        room_id = it.getLong(it.getColumnIndex("room_id")),
                        user_id = it.getLong(it.getColumnIndex("user_id")),
                    )
                )
            }
        }

        return list
    }

    /**
     * Returns true when at least one membership row for the pair has is_deleted other than 1. The
     * decision rests on moveToFirst alone. A NULL is_deleted makes the SQL comparison unknown, so
     * such rows do not count as active.
     */
    fun isActiveMember(roomId: Int, userId: Int): Boolean {
        DatabaseManager.database?.rawQuery(
            "SELECT is_deleted FROM app_room_member WHERE room_id=? AND user_id=? AND is_deleted !=1",
            arrayOf(roomId.toString(), userId.toString())
        )?.use {
            return it.moveToFirst()
        }
        return false
    }

    /**
     * 获取最后聊天时间
     *
     */
    fun getLastMessageTime(roomJid: String, userJid: String): Date {

        // t2 is the create_time of the newest non-normal message with read_count not 0, sent to
        // this room for userJid. t1 is the latest join time among non-deleted memberships of the
        // non-deleted room. The arguments bind in placeholder order (buddy_id, owner_id, then
        // ar.jid), so roomJid is passed twice.
        val sql = StringBuilder()
            .append("SELECT (select am.create_time ")
            .append(" FROM ")
            .append(" app_message am ")
            .append(" WHERE am.read_count!=0 ")
            .append(" and am.buddy_id=? AND am.owner_id=? and am.type!='normal' ")
            .append(" ORDER BY am.id DESC limit 1 ) as t2,arm.create_time as t1")
            .append(" FROM app_room ar ")
            .append("LEFT JOIN app_room_member arm on ar.id=arm.room_id")
            .append(" WHERE ar.jid=? ")
            .append("and ar.is_deleted!=1 ")
            .append("AND arm.is_deleted!=1 ")
            .append("ORDER BY arm.create_time DESC")
            .append(" LIMIT 1")
            .toString()

        DatabaseManager.database?.rawQuery(
            sql,
            arrayOf(roomJid, userJid, roomJid)
        )?.use {
            if (it.moveToFirst()) {
                val t2Index = it.getColumnIndex("t2")
                // A missing t2 column is treated like an empty value, which sends control to the
                // join-time branch.
                val time = if (t2Index == -1) null else it.getString(t2Index)
                if (TextUtils.isEmpty(time)) {
                    val joinTime = it.getString(it.getColumnIndex("t1"))
                    if (!TextUtils.isEmpty(joinTime)) {
                        //首次
                        val roomJoinTime = UserProfileHolder.roomJoinTimes[roomJid]
                        if (roomJoinTime != null) {
                            return DateUtil.toDate(roomJoinTime)
                        } else {
                            val displayFormat = DateUtil.createDisplayFormat()
                            return DateUtil.toDate(DateUtil.parseToMillis(joinTime, displayFormat))
                        }
                    }

                }
                // Reached when t2 has text, and also when both t2 and t1 are empty.
                return DateUtil.toDate(DateUtil.parseTime(time))
            } else {
                // No matching room or membership row gives the current time, as does a null
                // database handle below.
                return DateUtil.getNow()
            }
        }
        return DateUtil.getNow()
    }

    /**
     * Returns only the first row: the room's id, name and create_time, reached through a
     * non-deleted membership with role 1. No fields of that member are read. Returns null when no
     * such row exists.
     */
    fun getGroupInfo(roomJid: String): MessageGuyBean? {

        val sql = StringBuilder()
            .append("SELECT ar.id,ar.name,ar.create_time FROM ")
            .append("app_room_member arm LEFT JOIN app_room ar ON ar.id=arm.room_id ")
            .append(" WHERE ar.jid=? AND arm.role=1 AND arm.is_deleted!=1")
            .toString()
        DatabaseManager.database?.rawQuery(
            sql,
            arrayOf(roomJid)
        )?.use {
            while (it.moveToNext()) {
                return MessageGuyBean(
                    id = it.getInt(it.getColumnIndex("id")),
                    name = it.getString(it.getColumnIndex("name")),
                    "",
                    "",
                    0,
                    last_time = it.getString(it.getColumnIndex("create_time")),
                    type = "groupchat",
                    jid = roomJid
                )
            }
        }

        return null
    }

    /**
     * The cache key is the id as decimal text, so room 42 is stored under "42". A null query
     * result is not cached, so a missing room hits the table on every call.
     */
    fun getRoomById(roomId: Int): MucBean? {
        var mucBean: MucBean? = roomCache.get(roomId.toString())

        if (mucBean == null) {
            mucBean = queryRoomById(roomId)
            mucBean?.let {
                roomCache.put(roomId.toString(), it)
            }
        }
        return mucBean
    }

    fun getRoomByJid(roomJid: String): MucBean? {
        // Keyed by the raw jid; a miss falls back to queryRoomByJid and caches only a non-null
        // result.
        var mucBean: MucBean? = roomCache.get(roomJid)

        if (mucBean == null) {
            mucBean = queryRoomByJid(roomJid)
            mucBean?.let {
                roomCache.put(roomJid, it)
            }
        }
        return mucBean
    }

    fun getRoomMembers(roomId: Int, limit: Int? = null): MutableList<MucMemberBean> {
        val list = mutableListOf<MucMemberBean>()
        // Member, user, corp-user and corp rows are left-joined, so a user in two corps yields two
        // rows. At each level, a row is kept only when its flag is 0 or NULL. A limit becomes
        // "limit 0,n" over the joined rows before duplicates are dropped, so limit 5 over a user
        // with two corp rows yields at most 4 members.
        val sql = StringBuilder()
            .append("SELECT arm.nickname as muc_nickname,arm.role,au.*")
            .append(",acu.position,ac.name as corp_name ,acu.id as n_id,ac.description")
            .append(" FROM app_room_member arm")
            .append(" LEFT JOIN app_user au ON arm.user_id = au.id ")
            .append(" LEFT JOIN app_corp_user acu ON au.id =acu.user_id ")
            .append(" LEFT JOIN app_corp ac ON acu.corp_id = ac.id ")
            .append(" WHERE arm.room_id = ?")
            .append(" AND (arm.is_deleted=0 OR arm.is_deleted ISNULL)")
            .append(" AND (au.is_deleted=0 OR au.is_deleted ISNULL)")
            .append(" AND (acu.is_deleted ISNULL OR acu.is_deleted=0)")
            .append(" AND (ac.is_deleted ISNULL OR ac.is_deleted=0)")
            .append(" ${if (limit == null) "" else "limit 0,$limit"}")
            .toString()

        DatabaseManager.database?.rawQuery(
            sql,
            arrayOf(roomId.toString())
        )?.use {
            while (it.moveToNext()) {
                val bean = MucMemberBean().apply {
                    // id takes the corp-user id aliased n_id, while user_id takes the app_user id.
                    id = it.getInt(it.getColumnIndex("n_id"))
                    user_id = it.getInt(it.getColumnIndex(UserTable.id))
                    name = it.getString(it.getColumnIndex(UserTable.name))
                    description = it.getString(it.getColumnIndex("description"))
                    nickname = it.getString(it.getColumnIndex("muc_nickname"))
                    mobile = it.getString(it.getColumnIndex(UserTable.mobile))
                    tel = ""
                    email = it.getString(it.getColumnIndex(UserTable.email))
                    corp = it.getString(it.getColumnIndex("corp_name"))
                    position = it.getString(it.getColumnIndex("position"))
                    jid = it.getString(it.getColumnIndex(UserTable.jid))
                    role = it.getInt(it.getColumnIndex("role"))
                    gender = it.getString(it.getColumnIndex(UserTable.gender))

                    // The avatar is stored as JSON text and decoded into a FileBean with Gson. A
                    // NULL column leaves avatar at the bean's default.
                    val avatarJson = it.getString(it.getColumnIndex(UserTable.avatar))

                    if (avatarJson != null) {
                        avatar = Gson().fromJson(avatarJson, FileBean::class.java)
                    }
                }


                // Drops a row whose user_id matches the last kept member. For example, rows for
                // user 7 in corps A then B keep only the A row. The comparison is against the last
                // kept entry only.
                if (list.isNotEmpty() && list.last().user_id == bean.user_id) {
                    continue
                }

                // Members whose jid is null are not added, including rows where the user join
                // found nothing.
                if (bean.jid != null) {
                    list.add(bean)
                }
            }
        }

        return list
    }


    /**
     * Reads the room row without an is_deleted filter, so deleted rooms come back with isDelete
     * set. getRoomById is the cached entry point to this query.
     */
    fun queryRoomById(roomId: Int): MucBean? {
        val sql = "SELECT * FROM ${RoomTable.tableName} WHERE id=? "
        DatabaseManager.database?.rawQuery(
            sql,
            arrayOf(roomId.toString())
        )?.use {
            if (it.moveToFirst()) {
                return MucBean(
                    id = it.getInt(it.getColumnIndex("id")),
                    name = it.getString(it.getColumnIndex("name")),
                    jid = it.getString(it.getColumnIndex("jid")),
                    subject = it.getString(it.getColumnIndex("subject")),
                    avatar = it.getString(it.getColumnIndex("avatar")),
                    isDelete = it.getInt(it.getColumnIndex("is_deleted")),
                    createTime = it.getString(it.getColumnIndex("create_time")),
                )
            }
        }
        return null
    }

    /**
     * Uses the same mapping as queryRoomById but matches on jid; only the first matching row is
     * used.
     */
    fun queryRoomByJid(roomJid: String): MucBean? {
        val sql = "SELECT * FROM ${RoomTable.tableName} WHERE jid=? "
        DatabaseManager.database?.rawQuery(
            sql,
            arrayOf(roomJid)
        )?.use {
            if (it.moveToFirst()) {
                return MucBean(
                    id = it.getInt(it.getColumnIndex("id")),
                    name = it.getString(it.getColumnIndex("name")),
                    jid = it.getString(it.getColumnIndex("jid")),
                    subject = it.getString(it.getColumnIndex("subject")),
                    avatar = it.getString(it.getColumnIndex("avatar")),
                    isDelete = it.getInt(it.getColumnIndex("is_deleted")),
                    createTime = it.getString(it.getColumnIndex("create_time")),
                )
            }
        }
        return null
    }


    /**
     * Returns "" when the id has no row or the database handle is null. Deleted rooms still return
     * their jid.
     */
    fun getRoomJid(roomId: Int): String {
        val sql = "SELECT jid FROM ${RoomTable.tableName} WHERE id=? "
        DatabaseManager.database?.rawQuery(
            sql,
            arrayOf(roomId.toString())
        )?.use {
            if (it.moveToFirst()) {
                return it.getString(0)
            }
        }
        return ""
    }

    /**
     * 获取用户加入的房间列表
     */
    fun getRoomsForUser(context: h_2, uJid: String): MutableList<e_2> {
        val list = mutableListOf<e_2>()
        DatabaseManager.database?.rawQuery(
            "SELECT DISTINCT r.jid,rm.nickname,r.id,r.name,au.jid as u_jid,(select create_time FROM app_message am WHERE am.buddy_id=r.jid ORDER BY am.id DESC) as create_time FROM app_room r LEFT JOIN app_room_member rm ON r.id = rm.room_id LEFT JOIN app_user au ON rm.user_id = au.id WHERE au.jid=? AND rm.is_deleted!=1 ORDER BY r.create_time DESC",
            arrayOf(uJid)
        )?.use {
            // An exception ends the loop but keeps the items already added, and that partial list
            // is returned.
            try {
                while (it.moveToNext()) {
                    val memberJid = it.getString(it.getColumnIndex("u_jid"))
                    val jid = it.getString(it.getColumnIndex("jid"))
                    // Rows without a room jid are skipped because the chat item is built from that
                    // jid.
                    if (TextUtils.isEmpty(jid)) {
                        continue
                    }
                    val chatItem = e_2(
                        it.getLong(it.getColumnIndex("id")), context,
                        d_2.a(jid), memberJid
                    )
                    // Each item costs one more query through getLastMessageTime while this cursor
                    // is still open.
                    chatItem.k(getLastMessageTime(jid, uJid))
                    list.add(chatItem)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return list
    }

    /**
     * 获取单个房间信息
     *
     */
    fun getRoomForUser(context: h_2, uJid: String, roomJid: String): e_2? {

        // Looks up uJid's membership in roomJid and uses only the first row. Returns null when
        // there is no row, the jid is empty, the handle is null, or any exception occurs during
        // mapping.
        DatabaseManager.database?.rawQuery(
            "SELECT DISTINCT r.jid,rm.nickname,r.id,r.name FROM app_room r LEFT JOIN app_room_member rm ON r.id = rm.room_id LEFT JOIN app_user au ON rm.user_id = au.id Where au.jid=? and r.jid=? and rm.is_deleted!=1  ORDER BY r.create_time DESC",
            arrayOf(uJid, roomJid)
        )?.use {
            try {
                if (it.moveToFirst()) {
                    val jid = it.getString(it.getColumnIndex("jid"))
                    if (TextUtils.isEmpty(jid)) {
                        return null
                    }
                    val chatItem = e_2(
                        it.getLong(it.getColumnIndex("id")), context,
                        d_2.a(jid), uJid
                    )
                    chatItem.k(getLastMessageTime(roomJid, uJid))
                    return chatItem
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }


    /**
     * Unlike getRoomJid, this lookup skips rooms flagged as deleted and treats is_deleted 0 or
     * NULL as live. It returns -1 when nothing matches or an exception occurs.
     */
    fun getRoomId(roomJid: String): Int {

        DatabaseManager.database?.query(
            RoomTable.tableName, arrayOf(
                "id"
            ), "jid=? and (is_deleted =0 or is_deleted isnull)", arrayOf(
                roomJid
            ), null, null, null
        )?.use {
            try {
                if (it.moveToFirst()) {
                    return it.getInt(it.getColumnIndex("id"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return -1
    }
}
