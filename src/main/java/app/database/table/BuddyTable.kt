/*
 * Holds the schema of app_buddy, one row per buddy link between two ids with star, top and tag
 * flags.
 */
package app.database.table

object BuddyTable : BaseTable() {
    override val tableName: String
        get() = "app_buddy"

    /**
     * Because of if not exists, running this on an existing table changes nothing, so new columns
     * never reach old databases.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( id integer primary key, buddy_id integer, owner_id integer, buddy_type text, is_star integer, is_top integer, tags text, create_user text, create_time text, " +
                "update_user text, update_time text, is_deleted integer, is_clean integer, deleted_time text, clean_time text )"
    }

    /**
     * A mutable set kept only in memory in the singleton and shared process-wide; it is not stored
     * in the table.
     */
    val blkList = HashSet<String>();
}
