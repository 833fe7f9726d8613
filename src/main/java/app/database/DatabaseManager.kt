/*
 * Holds the app's single SQLCipher database handle, opens it through DatabaseHelper and moves rows
 * from an older database file into it when that file exists. openAndMigrateOldData must run first:
 * until it sets database, execSql does nothing, insertRow and rawQuery return null and
 * importBasicsData returns at once. The bulk import reads each target table's real columns, builds
 * a REPLACE statement with one placeholder per column, and binds every row's values by position in
 * that same column order. The public methods that touch the handle, apart from rawQuery, are
 * synchronized on this object.
 */
package app.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.text.TextUtils
import app.database.table.UserTable
import app.util.AppContext
import app.util.AppLogger
import com.obrorio.well_message.bean.BasicsTableBean
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteStatement

object DatabaseManager {

    // 用于操作sqlite的db对象
    var database: SQLiteDatabase? = null
        /**
         * Only openAndMigrateOldData assigns the handle.
         */
        private set

    // The forms callers use
    val instance get() = this
    /**
     * The explicit JvmName values keep these getters from clashing with the ones Kotlin already
     * generates for instance and database.
     */
    @JvmName("instance0") fun getInstance() = this
    @JvmName("databaseOf") fun getDatabase() = database

    /**
     * 将values 处理绑定 指定列处理为数字 其余为字符串
     */
    private fun bindValue(statement: SQLiteStatement, index: Int, value: String, column: String) {
        // These columns are bound as integers: "12" binds 12, while "abc" or "" binds NULL. Any
        // other column is bound as text, so an empty value stays an empty string.
        if (column == "id" || column == "parent_id" || column == "level" || column == "is_deleted"
                || column == "corp_id" || column == "user_id" || column == "file_id" || column == UserTable.getAutoLogin() || column == UserTable.getRememberMe() || column == "role_id") {
            if (!TextUtils.isEmpty(value)) {
                try {
                    statement.bindLong(index, value.toLong())
                } catch (e: Exception) {
                    statement.bindNull(index)
                }

            } else {
                statement.bindNull(index)
            }
        } else {
            statement.bindString(index, value)
        }
    }

    /**
     * 执行数据库sql
     */
    @Synchronized
    fun execSql(sql: String) {
        // Failures are printed and swallowed, so the caller gets no signal that the statement did
        // not run.
        try {
            database?.execSQL(sql)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    private fun getColumnNames(tableName: String): List<String> {
        val columnNames = ArrayList<String>()
        val c = database!!.rawQuery("PRAGMA table_info($tableName)", null) ?: throw NullPointerException()
        while (c.moveToNext()) {
            val columnName = c.getString(c.getColumnIndex("name"))
            columnNames.add(columnName)
        }
        c.close()
        return columnNames
    }

    /**
     * For table t and columns [a, b] this gives "REPLACE INTO t  (a,b) VALUES (?,?)"; REPLACE
     * overwrites a row whose key already exists instead of failing.
     */
    private fun buildReplaceSql(table: String, columnNames: List<String>): String {
        val startSql = StringBuffer("REPLACE INTO $table  (")
        val endSql = StringBuffer(" VALUES (")
        var num = 0
        for (columnName in columnNames) {
            if (num++ == 0) {
                startSql.append(columnName)
                endSql.append("?")
            } else {
                startSql.append(",")
                startSql.append(columnName)
                endSql.append(",")
                endSql.append("?")
            }
        }
        startSql.append(")")
        endSql.append(")")
        return startSql.append(endSql).toString()
    }

    @Synchronized
    fun insertRow(tabName: String, contentValues: ContentValues): Long? {
        // Returns the new row id, -1 when the insert fails, or null when the database is not open.
        return database?.insert(tabName, null, contentValues)
    }

    @Synchronized
    fun importBasicsData(basicsTableBeans: List<BasicsTableBean>) {
        var statement: SQLiteStatement
        for (bean in basicsTableBeans) {
            val db = database ?: return
            // Begun before anything can fail, so that finally always has a transaction to end
            db.beginTransaction()
            try {
                val tableName = bean.tableName ?: throw NullPointerException()
                val columnNames = getColumnNames(tableName)
                statement = db.compileStatement(buildReplaceSql(tableName, columnNames))
                val dataList = bean.dataList ?: throw NullPointerException()
                for (row in dataList) {
                    // Statement bind indexes start at 1, and they follow columnNames, which is the
                    // same order as the placeholders.
                    var num = 1
                    for (columnName in columnNames) {
                        var value = row[columnName]
                        // Missing keys and non-string values become "", as does "null" in any
                        // letter case, so numeric columns bind NULL and text columns bind an empty
                        // string.
                        value = if (value is String) {
                            val str = value.toLowerCase()
                            if (str == "null") "" else value
                        } else {
                            ""
                        }
                        bindValue(statement, num++, value, columnName)
                    }

                    val result = statement.executeInsert()
                    // executeInsert gives -1 when no row was written; this is only logged, and the
                    // transaction is still committed.
                    if (0 > result) {
                        AppLogger.Logger2.log("${tableName}error !!!!")
                    }
                }

                // Reached only when every row was processed; an exception skips it, so
                // endTransaction rolls the table back.
                db.setTransactionSuccessful()
                statement.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun openAndMigrateOldData() {
        try {
            var oldDatabaseExists: Boolean
            // Opening under version 3 makes DatabaseHelper run onCreate for a new file or
            // onUpgrade for an older one. An exception here is swallowed by the outer catch and
            // leaves database null.
            database = DatabaseHelper(AppContext.instance.application, "jxt_2_cipher_db", null, 3).getWritableDatabase("YOUR_DATABASE_PASSWORD")
            val context = AppContext.instance.application
            val dbFile = context.getDatabasePath(OldDataReader.databaseName)
            oldDatabaseExists = dbFile.exists()

            if (oldDatabaseExists) {
                val start = System.currentTimeMillis()
                AppLogger.Logger2.log("数据同步开始时间$start")
                // All old rows are read into memory before restoring; if reading or restoring
                // throws, the old file is kept, so a later call tries again.
                val dataMap = OldDataReader.readAll()
                OldDataRestorer.instance.restoreAll(database, dataMap)
                // The old file is removed only once its rows are in this database, so the
                // migration runs once and loses nothing.
                dbFile.delete()
                val end = System.currentTimeMillis()
                AppLogger.Logger2.log("数据同步结束时间" + end
                        + "===>\n总共用时" + (end - start) + "毫秒")
                dataMap.clear()
            }
        } catch (ignored: Exception) {
        }

    }

    @SuppressLint("Recycle")
    fun rawQuery(sql: String, selectionArgs:Array<String?>?): Cursor? {
        var cursor: Cursor? = null
        try {

            if (database != null) {
                cursor = database!!.rawQuery(sql, selectionArgs)
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return cursor
    }
}
