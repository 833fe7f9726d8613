/*
 * Holds the schema of app_room_member, members of a room with a nickname and role.
 */
package app.database.table

object RoomMemberTable : BaseTable() {
    override val tableName: String
        get() = "app_room_member"

    fun createSql(): String {
        // room_id and user_id are plain text, so repeated memberships are not rejected.
        return "create table if not exists $tableName" +
                " ( id integer primary key, room_id text, user_id text, nickname text, role text, create_user text, " +
                "create_time text, update_user text, update_time text, is_deleted integer )"
    }
}
