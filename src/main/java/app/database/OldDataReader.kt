/*
 * Reads every row of fourteen tables from an older SQLite database into memory and returns them as
 * lists of OldDataBean keyed by table name. readAll calls openDatabase first, then runs one SELECT
 * * per table through queryRaw, passes each cursor to a private reader that turns rows into beans,
 * and finally calls closeDatabase. The database field is the only shared state. openDatabase sets
 * it, queryRaw reads it and closeDatabase closes it, so queries return null unless an open has
 * succeeded first. Failures are swallowed table by table, so callers can get a map with fewer
 * entries than the tables listed.
 */
package app.database

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import app.database.table.BuddyTable
import app.database.table.CorpTable
import app.database.table.CorpUserTable
import app.database.table.DictTable
import app.database.table.FileRelTable
import app.database.table.FileTable
import app.database.table.KvTable
import app.database.table.LoginUserTable
import app.database.table.MessageRdTable
import app.database.table.MessageTable
import app.database.table.ReadTable
import app.database.table.RoomMemberTable
import app.database.table.RoomTable
import app.database.table.UserTable
import app.util.AppContext
import com.obrorio.well_message.bean.OldDataBean

object OldDataReader {
    /**
     * Name handed to OldDatabaseHelper, together with version 14, each time openDatabase runs.
     */
    val databaseName: String = "jxt_2_db"
    /**
     * Handle shared by openDatabase (writes it), queryRaw (reads it) and closeDatabase; it stays
     * null until an open succeeds, and closeDatabase closes it without setting it back to null.
     */
    private var database: SQLiteDatabase? = null

    /**
     * 关闭数据库
     */
    fun closeDatabase() {
        // The safe call makes this do nothing when no open has ever succeeded; readAll calls it
        // once, after its last table.
        database?.close()
    }
    /**
     * 获取所有数据
     */
    fun readAll():MutableMap<String,List<OldDataBean>> {
        // mutableMapOf gives a LinkedHashMap, so iterating the result yields tables in the order
        // read below, login users first and room members last. A table gets an entry only when its
        // query returned a cursor and its reader finished without throwing. An empty table still
        // gets an entry holding an empty list.
        val map: MutableMap<String, List<OldDataBean>> = mutableMapOf();
        // Must come before any queryRaw call; if the first open fails the field stays null, every
        // query returns null and the method returns an empty map.
        openDatabase()//打开数据库
        run {
            val tableName = LoginUserTable.tableName
            // The SQL has no ? placeholders, so selectionArgs is null. A table missing from the
            // old file makes rawQuery throw SQLiteException, a subclass of SQLException; queryRaw
            // catches it and returns a null cursor, so this block is skipped.
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readAccounts(cursor)
                    // The put happens only after the reader has walked every row. An exception on
                    // any row, for example a column the table lacks (getColumnIndex gives -1),
                    // drops the whole table, including rows already converted, and the empty catch
                    // hides it.
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    // Closed in finally, so the cursor is released whether the reader returned or
                    // threw; queryRaw leaves closing to the caller.
                    cursor.close()
                }
            }
        }
        // Same pattern as the block above. Blocks differ only in table object and reader, and a
        // failure in one block leaves the other tables unaffected.
        run {
            val tableName = UserTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readUsers(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = CorpUserTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readUserCorps(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = CorpTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readOrganizations(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = BuddyTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readBuddies(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = DictTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readCodes(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = FileTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readFiles(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = FileRelTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readFileRelations(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = KvTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readKeyValues(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = MessageTable.tableName
            // Each table is queried independently, so block order affects only the iteration order
            // of the returned map.
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readMessages(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = MessageRdTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readReadRecords(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = ReadTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readMessageReaders(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = RoomTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readGroups(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        run {
            val tableName = RoomMemberTable.tableName
            val cursor = queryRaw("SELECT * FROM $tableName", null)
            if (cursor != null) {
                try {
                    val list = readRoomMembers(cursor)
                    map[tableName] = list
                } catch (e: Exception) {

                } finally {
                    cursor.close()
                }
            }
        }
        // Runs after the last block, when every cursor has already been closed by its own finally.
        closeDatabase()//关闭数据库

        // May be empty or partial. Keys are the tableName values of the table objects, not strings
        // chosen here.
        return map
    }
    /**
     * 打开数据库
     */
    fun openDatabase() {
        // Exceptions from building the helper or opening are swallowed, so this method gives its
        // caller no signal of failure.
        try {
            // A new helper is built on every call, with the shared file name, a null cursor
            // factory and version 14.
            val helper = OldDatabaseHelper(AppContext.getApplication(), databaseName, null, 14)
            // Assigned only when the open returns, so a throw here leaves the field as it was; the
            // writable handle is requested even though this object only runs SELECTs.
            this.database= helper.writableDatabase//打开数据库
        } catch (e: Exception) {

        }
    }

    /**
     * Lint's Recycle check is suppressed because the cursor is returned open rather than closed
     * here. The caller must close it, as each block in readAll does in its finally.
     */
    @SuppressLint("Recycle")
    fun queryRaw(sql:String, selectionArgs:Array<String>?): Cursor? {
        // Stays null when there is no open database or the query throws SQLException; callers
        // check for null to skip a table.
        var cursor: Cursor? = null;
        try {
            if(database != null)
                // selectionArgs binds values to ? placeholders in sql, in order; readAll always
                // passes null.
                cursor=database?.rawQuery(sql,selectionArgs);
        } catch (e: SQLException) {
            // Only SQLException and its subclasses such as SQLiteException are caught; the stack
            // trace is printed and null is returned.
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * 获取所有数据
     */
    private fun readBuddies(cursor:Cursor):List<OldDataBean> {
        // Buddy rows. Like every reader, it steps with moveToNext from the position before the
        // first row, so an empty cursor returns an empty list, and each row gets a new
        // OldDataBean. The id column name comes from UserTable.id, so this table must have a
        // column with that name. buddy_id and owner_id are read as Int here, while readMessages
        // reads columns of the same names as strings.
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            // getColumnIndex is repeated for every row even though the index is the same for all
            // rows of one cursor.
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.buddy_id = cursor.getInt(cursor.getColumnIndex("buddy_id"))
            bean.owner_id = cursor.getInt(cursor.getColumnIndex("owner_id"))
            bean.buddy_type = cursor.getString(cursor.getColumnIndex("buddy_type"))
            // The is_ prefix is dropped on the bean: is_star goes to _star, is_top to _top and
            // is_deleted to _deleted, and the is_ columns in the other readers follow the same
            // pattern.
            bean._star = cursor.getInt(cursor.getColumnIndex("is_star"))
            bean._top = cursor.getInt(cursor.getColumnIndex("is_top"))
            bean.tags = cursor.getString(cursor.getColumnIndex("tags"))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            // The bean is added only after all its fields are set, so a throw on a later column
            // keeps the partly filled bean out of the list.
            list.add(bean)
        }
        return list

    }
    /**
     * 获取所有字典
     */
    private fun readCodes(cursor:Cursor):List<OldDataBean> {
        // Dictionary rows carry no id column, so code is the only identifier read. sort_order is
        // kept as a string here, unlike readOrganizations, which reads it as Int.
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.code = cursor.getString(cursor.getColumnIndex("code"))
            bean.name = cursor.getString(cursor.getColumnIndex("name"))
            bean.sort_order = cursor.getString(cursor.getColumnIndex("sort_order"))
            // getString returns null for an SQL NULL, so fields such as parent_code can be null on
            // the bean.
            bean.parent_code = cursor.getString(cursor.getColumnIndex("parent_code"))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }
    /**
     * 获取所有文件
     */
    private fun readFiles(cursor:Cursor):List<OldDataBean> {
        // File metadata rows. size is read with getString, so a number stored in SQLite comes back
        // as its text form; for example, 2048 becomes "2048".
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.name = cursor.getString(cursor.getColumnIndex("name"))
            bean.path = cursor.getString(cursor.getColumnIndex("path"))
            bean.source_path = cursor.getString(cursor.getColumnIndex("source_path"))
            bean.source_name = cursor.getString(cursor.getColumnIndex("source_name"))
            bean.ext = cursor.getString(cursor.getColumnIndex("ext"))
            bean.content_type = cursor.getString(cursor.getColumnIndex("content_type"))
            bean.size = cursor.getString(cursor.getColumnIndex("size"))
            bean.hash = cursor.getString(cursor.getColumnIndex("hash"))
            // The column name keywork is read as written, and the bean field has the same
            // spelling.
            bean.keywork = cursor.getString(cursor.getColumnIndex("keywork"))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * Rows pairing file_id, read as Long, with the rel_id and rel_type strings; no row id is read.
     */
    private fun readFileRelations(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.file_id=cursor.getLong(cursor.getColumnIndex("file_id"))
            bean.rel_id = cursor.getString(cursor.getColumnIndex("rel_id"))
            bean.rel_type = cursor.getString(cursor.getColumnIndex("rel_type"))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * Key-value rows. Reading k before id has no effect, since each getter addresses its column by
     * name. user_id is kept as a string in user_id_str, whereas readUserCorps reads a user_id
     * column as Long into user_id.
     */
    private fun readKeyValues(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.k=cursor.getString(cursor.getColumnIndex("k"))
            bean.id = cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.v = cursor.getString(cursor.getColumnIndex("v"))
            bean.user_id_str = cursor.getString(cursor.getColumnIndex("user_id"))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * Message rows. owner_id and buddy_id go into the _str fields as text, and send_time, status
     * and read_count are also strings. Apart from id, the only integer fields read are is_deleted
     * and isOfflineMsg.
     */
    private fun readMessages(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.server_id=cursor.getString(cursor.getColumnIndex("server_id"))
            bean.sender_id=cursor.getString(cursor.getColumnIndex("sender_id"))
            bean.owner_id_str=cursor.getString(cursor.getColumnIndex("owner_id"))
            bean.buddy_id_str=cursor.getString(cursor.getColumnIndex("buddy_id"))
            bean.send_time=cursor.getString(cursor.getColumnIndex("send_time"))
            bean.type=cursor.getString(cursor.getColumnIndex("type"))
            bean.buddy_type=cursor.getString(cursor.getColumnIndex("buddy_type"))
            bean.subject=cursor.getString(cursor.getColumnIndex("subject"))
            bean.body=cursor.getString(cursor.getColumnIndex("body"))
            bean.create_time=cursor.getString(cursor.getColumnIndex("create_time"))
            bean.status=cursor.getString(cursor.getColumnIndex("status"))
            bean.update_time=cursor.getString(cursor.getColumnIndex("update_time"))
            bean.direction=cursor.getString(cursor.getColumnIndex("direction"))
            bean.read_count=cursor.getString(cursor.getColumnIndex("read_count"))
            bean.date_type=cursor.getString(cursor.getColumnIndex("date_type"))
            bean.msg=cursor.getString(cursor.getColumnIndex("msg"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            // This column is camel case, isOfflineMsg, unlike the snake_case is_ columns, and it
            // maps to offlineMsg with no leading underscore.
            bean.offlineMsg = cursor.getInt(cursor.getColumnIndex("isOfflineMsg"))
            list.add(bean)
        }
        return list

    }

    /**
     * MessageRdTable rows keep id, server_id, user_id as text, rd_type and body. Only create_time
     * and update_time are read here, with no create_user or update_user.
     */
    private fun readReadRecords(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.server_id=cursor.getString(cursor.getColumnIndex("server_id"))
            bean.user_id_str=cursor.getString(cursor.getColumnIndex("user_id"))
            bean.rd_type=cursor.getString(cursor.getColumnIndex("rd_type"))
            bean.body=cursor.getString(cursor.getColumnIndex("body"))
            bean.create_time=cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * ReadTable rows have no id column. reader_ids is taken as a single string and is not split
     * here.
     */
    private fun readMessageReaders(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.server_id=cursor.getString(cursor.getColumnIndex("server_id"))
            bean.sender_id=cursor.getString(cursor.getColumnIndex("sender_id"))
            bean.read_count=cursor.getString(cursor.getColumnIndex("read_count"))
            bean.reader_ids=cursor.getString(cursor.getColumnIndex("reader_ids"))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * RoomTable rows; is_code becomes _code. jid, avatar and name are the same bean fields the
     * user readers fill.
     */
    private fun readGroups(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.name=cursor.getString(cursor.getColumnIndex("name"))
            bean.jid=cursor.getString(cursor.getColumnIndex("jid"))
            bean.subject=cursor.getString(cursor.getColumnIndex("subject"))
            bean.avatar=cursor.getString(cursor.getColumnIndex("avatar"))
            bean.create_user=cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time=cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user=cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time=cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            bean._code = cursor.getInt(cursor.getColumnIndex("is_code"))
            list.add(bean)
        }
        return list

    }

    /**
     * Member rows keep room_id and user_id as strings, with a nickname and a role for each
     * membership.
     */
    private fun readRoomMembers(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.room_id=cursor.getString(cursor.getColumnIndex("room_id"))
            bean.user_id_str=cursor.getString(cursor.getColumnIndex("user_id"))
            bean.nickname=cursor.getString(cursor.getColumnIndex("nickname"))
            bean.role=cursor.getString(cursor.getColumnIndex("role"))
            bean.create_user=cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time=cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user=cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time=cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * Organization rows. parent_id and level are read as Int, and sort_order is read as Int into
     * sort_order_int, a separate field from the string sort_order that readCodes and readUserCorps
     * fill.
     */
    private fun readOrganizations(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()
        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id=cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.code_path=cursor.getString(cursor.getColumnIndex("code_path"))
            bean.corp_code=cursor.getString(cursor.getColumnIndex("corp_code"))
            bean.corp_type=cursor.getString(cursor.getColumnIndex("corp_type"))
            bean.name=cursor.getString(cursor.getColumnIndex("name"))
            bean.parent_id=cursor.getInt(cursor.getColumnIndex("parent_id"))
            bean.description=cursor.getString(cursor.getColumnIndex("description"))
            bean.level=cursor.getInt(cursor.getColumnIndex("level"))
            bean.sort_order_int=cursor.getInt(cursor.getColumnIndex("sort_order"))
            bean.create_user=cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time=cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user=cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time=cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * CorpUserTable rows. user_id and corp_id are read as Long, position and sort_order as
     * strings, and is_primary goes to _primary.
     */
    private fun readUserCorps(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()

        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id = cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.user_id=cursor.getLong(cursor.getColumnIndex("user_id"))
            bean.corp_id=cursor.getLong(cursor.getColumnIndex("corp_id"))
            bean.position=cursor.getString(cursor.getColumnIndex("position"))
            bean.sort_order=cursor.getString(cursor.getColumnIndex("sort_order"))
            bean.create_user=cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time=cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user=cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time=cursor.getString(cursor.getColumnIndex("update_time"))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            bean._primary = cursor.getInt(cursor.getColumnIndex("is_primary"))
            list.add(bean)
        }
        return list

    }

    /**
     * Applied to the LoginUserTable cursor but takes most column names from UserTable constants.
     * Those names must exist in the login table, or a getter gets index -1 and readAll drops the
     * table. Only account fields are read here, with no name, department or avatar.
     */
    private fun readAccounts(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()

        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id = cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.account = cursor.getString(cursor.getColumnIndex(UserTable.account))
            bean.jid = cursor.getString(cursor.getColumnIndex(UserTable.jid))
            bean.mobile = cursor.getString(cursor.getColumnIndex(UserTable.mobile))
            bean.email = cursor.getString(cursor.getColumnIndex(UserTable.email))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean.password = cursor.getString(cursor.getColumnIndex(UserTable.password))
            bean.username = cursor.getString(cursor.getColumnIndex(UserTable.username))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }

    /**
     * The widest reader. Every column name except the audit columns and is_deleted comes from
     * UserTable constants, so changing a constant changes which column of the user table is read.
     */
    private fun readUsers(cursor:Cursor):List<OldDataBean> {
        val list: MutableList<OldDataBean> = mutableListOf()

        while (cursor.moveToNext()) {
            val bean=OldDataBean()
            bean.id = cursor.getLong(cursor.getColumnIndex(UserTable.id))
            bean.name = cursor.getString(cursor.getColumnIndex(UserTable.name))
            bean.account = cursor.getString(cursor.getColumnIndex(UserTable.account))
            bean.jid = cursor.getString(cursor.getColumnIndex(UserTable.jid))
            bean.password = cursor.getString(cursor.getColumnIndex(UserTable.password))
            bean.mobile = cursor.getString(cursor.getColumnIndex(UserTable.mobile))
            bean.email = cursor.getString(cursor.getColumnIndex(UserTable.email))
            bean.department = cursor.getString(cursor.getColumnIndex(UserTable.department))
            bean.modules = cursor.getString(cursor.getColumnIndex(UserTable.modules))
            // autoLogin and rememberMe are read with getInt, so the bean gets numbers rather than
            // booleans. All other fields here are text, except id and _deleted.
            bean.auto_login = cursor.getInt(cursor.getColumnIndex(UserTable.autoLogin))
            bean.remember_me = cursor.getInt(cursor.getColumnIndex(UserTable.rememberMe))
            bean.create_user = cursor.getString(cursor.getColumnIndex("create_user"))
            bean.create_time = cursor.getString(cursor.getColumnIndex("create_time"))
            bean.update_user = cursor.getString(cursor.getColumnIndex("update_user"))
            bean.update_time = cursor.getString(cursor.getColumnIndex("update_time"))
            bean.avatar = cursor.getString(cursor.getColumnIndex(UserTable.avatar))
            bean.tel = cursor.getString(cursor.getColumnIndex(UserTable.tel))
            bean.gender = cursor.getString(cursor.getColumnIndex(UserTable.gender))
            bean.id_card = cursor.getString(cursor.getColumnIndex(UserTable.idCard))
            bean.username = cursor.getString(cursor.getColumnIndex(UserTable.username))
            bean.mobile_bak = cursor.getString(cursor.getColumnIndex(UserTable.mobileBak))
            bean.tel_bak = cursor.getString(cursor.getColumnIndex(UserTable.telBak))
            bean.email_bak = cursor.getString(cursor.getColumnIndex(UserTable.emailBak))
            bean.user_project = cursor.getString(cursor.getColumnIndex(UserTable.userProject))
            bean.user_classroom = cursor.getString(cursor.getColumnIndex(UserTable.userClassroom))
            bean.user_major = cursor.getString(cursor.getColumnIndex(UserTable.userMajor))
            bean._deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"))
            list.add(bean)
        }
        return list

    }
}
