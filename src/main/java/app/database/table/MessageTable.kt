/*
 * Holds the schema of app_message, one row per message with sender, owner, buddy, direction,
 * status and read count.
 */
package app.database.table

object MessageTable : BaseTable() {
    override val tableName: String
        get() = "app_message"

    fun createSql(): String {
        // id is an integer primary key, so it is the rowid that executeInsert returns;
        // isOfflineMsg is camel case, unlike the other columns.
        return "create table if not exists $tableName" +
                " ( id integer primary key , server_id text, sender_id text, owner_id text, buddy_id text, send_time text, type text, buddy_type text, subject text, body text, create_time text, " +
                "status text, update_time text, direction text, read_count text, is_deleted integer, isOfflineMsg integer, date_type text, msg text )"
    }
}
