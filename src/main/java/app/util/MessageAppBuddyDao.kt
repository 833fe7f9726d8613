/*
 * Reads rows of the buddy table for one owner and turns each into a MessageAppBuddyBean built from
 * the same nine columns. Two queries select rows for one buddy that are marked clean (is_clean =
 * 1) and have an update time: one takes numeric ids directly and the other resolves them from
 * jids. The third query selects rows updated after a given time. Each returns an empty list when
 * the database is unavailable or nothing matches, and closes its cursor with use.
 */
package app.util

import android.annotation.SuppressLint
import app.database.DatabaseManager
import app.database.RoomDao
import app.database.UserStore
import app.database.table.BuddyTable
import com.obrorio.well_message.bean.MessageAppBuddyBean

/**消息群组管理 */
object MessageAppBuddyDao {

    /**
     * Suppresses the lint warning that getColumnIndex may return -1 when a column is absent.
     */
    @SuppressLint("Range")
    fun getCleanBuddies(userId: Int, buddyId: Int): List<MessageAppBuddyBean> {
        val list = ArrayList<MessageAppBuddyBean>()
        val sql =
            "SELECT * FROM ${BuddyTable.tableName} WHERE buddy_id= ? AND owner_id=? AND is_clean= ? AND update_time  NOTNULL "
        DatabaseManager.getDatabase()?.let { db ->
            db.rawQuery(sql, arrayOf(buddyId.toString(), userId.toString(), "1"))?.use {
                while (it.moveToNext()) {
                    // Column order must match the bean constructor, and the same mapping is
                    // repeated in every query here.
                    var buddy = MessageAppBuddyBean(
                        it.getLong(it.getColumnIndex("buddy_id")),
                        it.getString(it.getColumnIndex("buddy_type")),
                        it.getInt(it.getColumnIndex("is_deleted")),
                        it.getInt(it.getColumnIndex("is_top")),
                        it.getInt(it.getColumnIndex("is_star")),
                        it.getString(it.getColumnIndex("update_time")),
                        it.getInt(it.getColumnIndex("is_clean")),
                        it.getString(it.getColumnIndex("deleted_time")),
                        it.getString(it.getColumnIndex("clean_time"))
                    )
                    list.add(buddy)
                }
            }
        }
        return list
    }


    @SuppressLint("Range")
    fun getUpdatedSince(maxTime: String, userId: Int): List<MessageAppBuddyBean> {
        val list = ArrayList<MessageAppBuddyBean>()
        val sql =
            "SELECT * FROM ${BuddyTable.tableName} WHERE update_time > ? AND owner_id=?"
        DatabaseManager.getDatabase()?.let { db ->
            db.rawQuery(sql, arrayOf(maxTime, userId.toString()))?.use {
                while (it.moveToNext()) {
                    var buddy = MessageAppBuddyBean(
                        it.getLong(it.getColumnIndex("buddy_id")),
                        it.getString(it.getColumnIndex("buddy_type")),
                        it.getInt(it.getColumnIndex("is_deleted")),
                        it.getInt(it.getColumnIndex("is_top")),
                        it.getInt(it.getColumnIndex("is_star")),
                        it.getString(it.getColumnIndex("update_time")),
                        it.getInt(it.getColumnIndex("is_clean")),
                        it.getString(it.getColumnIndex("deleted_time")),
                        it.getString(it.getColumnIndex("clean_time"))
                    )
                    list.add(buddy)
                }
            }
        }
        return list
    }

    /**
     * A "chat" buddy is looked up as a user profile by account. Any other type is treated as a
     * room jid, so jid must be non-null there, and the room id is widened to Long.
     */
    private fun resolveBuddyId(jid: String?, buddyType: String?): Long? {
        return if ("chat" == buddyType) UserStore.getProfileByAccount(jid)?.id
        else RoomDao.getRoomByJid(jid!!)?.id?.toLong()
    }

    @SuppressLint("Range")
    fun queryBuddies(ownerId: String, buddyId: String, type: String): List<MessageAppBuddyBean> {
        val list = ArrayList<MessageAppBuddyBean>()
        val sql =
            "SELECT * FROM ${BuddyTable.tableName} WHERE buddy_id= ? AND owner_id=? AND is_clean= ? AND update_time  NOTNULL "
        DatabaseManager.getDatabase()?.let { db ->
            db.rawQuery(
                sql, arrayOf(
                    resolveBuddyId(buddyId, type).toString(),
                    resolveBuddyId(ownerId, "chat").toString(),
                    "1"
                )
            )?.use {
                while (it.moveToNext()) {
                    var buddy = MessageAppBuddyBean(
                        it.getLong(it.getColumnIndex("buddy_id")),
                        it.getString(it.getColumnIndex("buddy_type")),
                        it.getInt(it.getColumnIndex("is_deleted")),
                        it.getInt(it.getColumnIndex("is_top")),
                        it.getInt(it.getColumnIndex("is_star")),
                        it.getString(it.getColumnIndex("update_time")),
                        it.getInt(it.getColumnIndex("is_clean")),
                        it.getString(it.getColumnIndex("deleted_time")),
                        it.getString(it.getColumnIndex("clean_time"))
                    )
                    list.add(buddy)
                }
            }
        }
        return list
    }

}
