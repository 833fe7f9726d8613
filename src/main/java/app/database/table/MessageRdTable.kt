/*
 * Holds the schema of app_message_rd, typed records with a body, per server_id and user_id.
 */
package app.database.table

object MessageRdTable : BaseTable() {
    override val tableName: String
        get() = "app_message_rd"

    fun createSql(): String {
        // AUTOINCREMENT ids are assigned by SQLite and not reused after deletion.
        return "create table if not exists $tableName" +
                " ( id integer primary key autoincrement, server_id text, user_id text, rd_type text, body text, create_time text, update_time text, is_deleted integer )"
    }
}
