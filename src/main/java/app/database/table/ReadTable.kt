/*
 * Holds the schema of app_read, read state per message with a read count and reader ids.
 */
package app.database.table

object ReadTable : BaseTable() {
    override val tableName: String
        get() = "app_read"

    fun createSql(): String {
        // server_id is the text primary key, so each server message has at most one row.
        return "create table if not exists $tableName" +
                " ( server_id text primary key, sender_id text, read_count text, reader_ids text, create_user text, create_time text, " +
                "update_user text, update_time text, is_deleted integer )"
    }
}
