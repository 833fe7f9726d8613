/*
 * Opens a SQLite database file through SQLiteOpenHelper. It builds the full table set when the
 * file is new, and adds columns when the file's stored version is older than the requested one.
 * The framework invokes onCreate and onUpgrade on first access, so neither is called directly.
 * Each table's DDL comes from its table object's createSql, while upgrades patch the message and
 * room tables in place.
 */
package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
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
import app.database.table.ModuleTable
import app.database.table.ReadTable
import app.database.table.RoleTable
import app.database.table.RoomMemberTable
import app.database.table.RoomTable
import app.database.table.UserRoleTable
import app.database.table.UserTable
import app.util.Logger2

class OldDatabaseHelper(
    context: Context, name: String,
    factory: SQLiteDatabase.CursorFactory?, version: Int
) :
    SQLiteOpenHelper(context, name, factory, version) {
    /**
     * Log tag shared by both callbacks.
     */
    private val TAG = "DBCreator"
    /**
     * Runs only for a file that has no schema yet. The seventeen statements run in the order
     * written, and a null database skips them all.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        Logger2.d(TAG, "onCreate")
        db?.execSQL(UserTable.createSql())
        db?.execSQL(CorpTable.createSql())
        db?.execSQL(CorpUserTable.createSql())
        db?.execSQL(DictTable.createSql())
        db?.execSQL(FileTable.createSql())
        db?.execSQL(FileRelTable.createSql())
        db?.execSQL(ModuleTable.createSql())
        db?.execSQL(RoleTable.createSql())
        db?.execSQL(UserRoleTable.createSql())
        db?.execSQL(MessageTable.createSql())
        db?.execSQL(LoginUserTable.createSql())
        db?.execSQL(RoomTable.createSql())
        db?.execSQL(RoomMemberTable.createSql())
        db?.execSQL(MessageRdTable.createSql())
        db?.execSQL(ReadTable.createSql())
        db?.execSQL(BuddyTable.createSql())
        db?.execSQL(KvTable.createSql())
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Logger2.d(TAG, "onUpgrade, oldVersion:$oldVersion newVersion:$newVersion")

        // Each column step below tests oldVersion on its own, so the steps accumulate. From
        // version 10, all three alters run; from 11, msg and is_code are added; from 12 or 13,
        // only is_code is added; from 14 or later, nothing changes.
        if (newVersion > oldVersion) {
            // The pre-13 wipe of every table is left out: this helper only opens the old file to
            // migrate its rows, and wiping them first would lose them.

            if (oldVersion < 11) {
                db?.execSQL("alter table " + MessageTable.tableName + " add date_type text ")
            }
            if (oldVersion < 12) {
                db?.execSQL("alter table " + MessageTable.tableName + " add msg text ")
            }

            if (oldVersion < 14) {
                db?.execSQL("alter table " + RoomTable.tableName + " add is_code integer DEFAULT 0 ")
            }

        }
    }

}
