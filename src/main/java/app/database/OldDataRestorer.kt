package app.database

import com.obrorio.well_message.bean.OldDataBean
import java.lang.reflect.Field
import net.sqlcipher.database.SQLiteDatabase

/**
 * Writes the rows OldDataReader took from the old plain database into the same tables of the
 * current one: every column of the table that has a value in the bean, one transaction per table.
 */
object OldDataRestorer {
    val instance get() = this

    /** The bean field holding a column where its name differs from the column's. */
    private fun fieldName(table: String, column: String) = when {
        table == "app_corp" && column == "sort_order" -> "sort_order_int"
        column == "user_id" && table in setOf("app_kv", "app_message_rd", "app_room_member") -> "user_id_str"
        table == "app_message" && (column == "owner_id" || column == "buddy_id") -> column + "_str"
        else -> column
    }

    private fun field(name: String): Field? =
        try { OldDataBean::class.java.getDeclaredField(name).apply { isAccessible = true } } catch (e: NoSuchFieldException) { null }

    private fun columns(db: SQLiteDatabase, table: String): List<String> =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndex("name")) else null }.toList()
        }

    /** A failing table throws, so the caller keeps the old file and the next start tries again. */
    fun restoreAll(db: SQLiteDatabase?, data: Map<String, List<OldDataBean>>) {
        db ?: return
        for ((table, rows) in data) {
            val fields = columns(db, table).mapNotNull { col -> field(fieldName(table, col))?.let { col to it } }
            if (rows.isEmpty() || fields.isEmpty()) continue
            val sql = "REPLACE INTO $table (${fields.joinToString(",") { it.first }}) VALUES (${fields.joinToString(",") { "?" }})"
            db.beginTransaction()
            try {
                for (row in rows) db.execSQL(sql, fields.map { it.second.get(row) }.toTypedArray())
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }
}
