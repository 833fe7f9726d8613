/*
 * Holds the schema of app_room, one row per room with jid, subject and avatar.
 */
package app.database.table

object RoomTable : BaseTable() {
    override val tableName: String
        get() = "app_room"

    fun createSql(): String {
        // is_code defaults to 0 when an insert leaves it out.
        return "create table if not exists $tableName" +
                " ( id integer primary key , name text, jid text, subject text, avatar text, create_user text, create_time text, update_user text, update_time text" +
                ", is_deleted integer, is_code integer DEFAULT 0  )"
    }
}
