/*
 * Stores and reads per-message mark rows (id, buddy_id, owner_id, create_time, is_top) in the
 * table named by MessageMarkTable, with buddy and owner kept as jid strings. resolveJid turns a
 * numeric buddy id into a jid: UserStore is used for "chat", and RoomDao for any other type.
 * insertMarkFromMessage and insertMarkFromBean both funnel into insertMark, which writes one row
 * inside a transaction. insertMamMarks writes a batch in one transaction and skips any buddy/owner
 * pair that isNotMarked reports as already present. loadMarks reads back every mark for one buddy
 * and the current user's jid.
 */
package app.database

import android.content.ContentValues
import android.database.Cursor
import app.database.table.MessageMarkTable
import app.util.AppLogger
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.MessageBean
import com.obrorio.well_message.bean.MessageMarkBean
import java.util.concurrent.ConcurrentHashMap

object MessageMarkDao {
    /**
     * Returns the object itself, so code that goes through instance and code that calls
     * MessageMarkDao directly use the same singleton.
     */
    val instance get() = this

    /**
     * Any type other than "chat", including null, goes to the room lookup. The result is null when
     * the lookup finds no profile or room.
     */
    fun resolveJid(type: String?, id: Int?): String? {
        return if (type == "chat") {
            val person = UserStore.getProfileById(id)
            person?.jid
        } else {
            val roomBean = RoomDao.getRoomById(id!!)
            roomBean?.jid
        }
    }

    /**
     * REPLACE INTO means that if the new row conflicts with an existing row on a unique or primary
     * key, SQLite deletes the old row before inserting the new one.
     */
    fun insertMark(id: Long, jid: String?, myJid: String?, createTime: String?, isTop: Int) {
        DatabaseManager.getInstance().database?.apply {
            try {
                val stat = compileStatement(
                    "REPLACE INTO  " + MessageMarkTable.getTableName()
                            + " (id,buddy_id,owner_id,create_time,is_top) VALUES (?,?,?,?,?)"
                )
                // The transaction starts after the statement is compiled. On the early return
                // below, setTransactionSuccessful is never reached, so endTransaction rolls the
                // write back.
                beginTransaction()
                stat.bindLong(1, id)
                stat.bindString(2, jid)
                stat.bindString(3, myJid)
                stat.bindString(4, createTime)
                stat.bindLong(5, isTop.toLong())
                val rowId: Long = stat.executeInsert()
                // executeInsert returns -1 when the row could not be inserted.
                if (rowId < 0) {
                    AppLogger.getInstance().log("insertMarkMessage报错了一条数据$id")
                    return
                }
                setTransactionSuccessful()
                stat.close()
            } catch (e: Exception) {
                e.printStackTrace()
                AppLogger.getInstance().log("insertMarkMessage" + e.message)
            } finally {
                // Runs on every path, including the failed insert above
                endTransaction()
                AppLogger.getInstance().log("insertMarkMessage成功")
            }
        }
    }

    fun insertMarkFromMessage(type: String, messageBean: MessageBean, isTop: Int) {
        AppLogger.getInstance().log("从服务器获取记录,标签记录,插入查询标签" + messageBean.id + "======" + messageBean.body + "====" + isTop)
        val id = messageBean.id
        // Only the buddy side depends on type. The owner is always looked up as a user profile,
        // even for rooms.
        val jid = resolveJid(type, messageBean.buddy_id)
        val profileById = UserStore.getProfileById(messageBean.owner_id)
        // The message's create_time is stored as the mark's create_time through the createTime parameter.
        insertMark(id, jid, profileById?.jid, messageBean.create_time, isTop)
    }

    fun insertMarkFromBean(type: String, markInfo: MessageMarkBean) {
        AppLogger.getInstance()
            .log("从服务器获取记录,标签记录,插入原始iq标签" + markInfo.id + "======" + markInfo.buddy_id + "====" + markInfo.is_top)
        // The bean already holds jid strings, so no lookup is done, and is_top is narrowed from
        // Long to Int.
        insertMark(
            markInfo.id,
            markInfo.buddy_id,
            markInfo.owner_id,
            markInfo.create_time,
            markInfo.is_top.toInt(),
        )

    }

    /**
     * Linear scan that returns the first message whose id equals the mark's id. It returns null
     * for an empty list or when no id matches.
     */
    fun findMatchingMessage(
        messages: List<MessageBean>,
        markBean: MessageMarkBean
    ): MessageBean? {
        for (messageBean in messages) {
            if (messageBean.id == markBean.id) {
                return messageBean
            }
        }
        return null
    }

    // True when no mark row exists yet for this buddy/owner pair
    fun isNotMarked(jid: String?, myJid: String?): Boolean {
        val selectSql =
            "SELECT * FROM " + MessageMarkTable.getTableName() + " WHERE buddy_id=? AND owner_id=?"
        val cursor: Cursor? =
            DatabaseManager.getInstance().rawQuery(selectSql, arrayOf(jid, myJid))
        // A null cursor counts as "not marked". use closes the cursor after the single moveToNext
        // check.
        return cursor?.use { !it.moveToNext() } ?: true
    }

    fun insertMamMarks(mamList: Map<String, ContentValues>) {
        // With an empty map, no database access or transaction happens at all.
        if (mamList.values.isNotEmpty()) {
            DatabaseManager.getInstance().database?.apply {
                try {
                    val stat = compileStatement(
                        "REPLACE INTO  " + MessageMarkTable.getTableName()
                                + " (id,buddy_id,owner_id,create_time,is_top) VALUES (?,?,?,?,?)"
                    )
                    beginTransaction()
                    // Only the map's values are read; its keys play no part.
                    for (values in mamList.values) {
                        val jid: String = values.getAsString("buddy_id")
                        val myJid: String = values.getAsString("owner_id")
                        // A pair that already has a row is skipped, so a batch never overwrites an
                        // existing mark or its is_top.
                        if (!isNotMarked(jid, myJid)) continue
                        val id: Long = values.getAsLong("id")
                        stat.bindLong(1, id)
                        stat.bindString(2, jid)
                        stat.bindString(3, myJid)
                        stat.bindString(4, values.getAsString("create_time"))
                        // Marks from a batch always start with is_top = 0.
                        stat.bindLong(5, 0L)
                        val rowId: Long = stat.executeInsert()
                        // A failed row is only logged. The loop continues, and the rows that
                        // succeeded are still committed.
                        if (rowId < 0) {
                            AppLogger.getInstance().log("app_message_mark报错了一条数据" + id)
                        }
                    }
                    setTransactionSuccessful()
                    stat.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppLogger.getInstance()
                        .log("app_message_mark" + e.message)
                } finally {
                    endTransaction()
                    AppLogger.getInstance().log("app_message_mark成功")
                }
            }
        }
    }

    fun loadMarks(buddyId: Int, type: String): List<MessageMarkBean> {
        val buddyJid = resolveJid(type, buddyId)
        val marks = mutableListOf<MessageMarkBean>()
        val sqlMark =
            "SELECT * FROM " + MessageMarkTable.getTableName() + " WHERE buddy_id=? AND owner_id =?"
        val cursorMark =
            DatabaseManager.getInstance().rawQuery(
                sqlMark,
                arrayOf(
                    buddyJid.toString(),
                    UserProfileHolder.getInstance().getUserProfile()!!.jid.toString()
                )
            )
        // Column indexes are looked up on every row. Rows are added in the order the query returns
        // them, and there is no ORDER BY.
        cursorMark?.use { it.apply {
            while (moveToNext()) {
                val idColumn = getColumnIndex("id")
                val buddyIdColumn = getColumnIndex("buddy_id")
                val ownerIdColumn = getColumnIndex("owner_id")
                val timeColumn = getColumnIndex("create_time")
                val isTopColumn = getColumnIndex("is_top")
                marks.add(
                    MessageMarkBean(
                        getLong(idColumn),
                        getString(buddyIdColumn),
                        getString(ownerIdColumn),
                        getString(timeColumn),
                        getLong(isTopColumn)
                    )
                )
            }
        } }
        // The list is empty when the cursor is null or no rows match.
        return marks
    }
}
