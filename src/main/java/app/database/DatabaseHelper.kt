/*
 * Creates and upgrades the SQLCipher schema that DatabaseManager opens under version 3. onCreate
 * builds every table from its table class's create statement, while onUpgrade applies only the
 * steps a database created under an older version has missed.
 */
package app.database

import android.content.Context
import app.database.table.BuddyTable
import app.database.table.CorpTable
import app.database.table.CorpUserTable
import app.database.table.DictTable
import app.database.table.FileRelTable
import app.database.table.FileTable
import app.database.table.KvTable
import app.database.table.LoginUserTable
import app.database.table.MessageMarkTable
import app.database.table.MessageRdTable
import app.database.table.MessageTable
import app.database.table.ModuleTable
import app.database.table.ReadTable
import app.database.table.RoleTable
import app.database.table.RoomMemberTable
import app.database.table.RoomTable
import app.database.table.UserRoleTable
import app.database.table.UserTable
import app.util.AppLogger
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

class DatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {
	private val tag = "DBCreator"

	/**
	 * A new database gets its whole schema here, and onUpgrade is not called for it, so a table
	 * added later has to appear both here and as a step in onUpgrade.
	 */
	override fun onCreate(db: SQLiteDatabase?) {
		AppLogger.Logger2.d(tag, "onCreate")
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
		db?.execSQL(MessageMarkTable.createSql())
	}

	override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int){
		AppLogger.Logger2.d(tag, "onUpgrade, oldVersion:$oldVersion newVersion:$newVersion")
		// Each step is keyed on oldVersion below a number, so a database several versions behind
		// runs every missed step in order: from 1 to 3 both blocks run, from 2 only the second.
		if (newVersion > oldVersion) {
			if (oldVersion < 2) {
				db?.execSQL(MessageMarkTable.createSql())
			}
			if (oldVersion < 3) {
				// SQLite's ALTER TABLE adds one column per statement, hence three statements; rows
				// already in the table get NULL in the new columns, since no default is given.
				db?.execSQL("alter table " + BuddyTable.getTableName() + " add is_clean integer ")
				db?.execSQL("alter table " + BuddyTable.getTableName() + " add deleted_time text ")
				db?.execSQL("alter table " + BuddyTable.getTableName() + " add clean_time text ")
			}
		}
	}
}
