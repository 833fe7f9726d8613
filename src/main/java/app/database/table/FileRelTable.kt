/*
 * Holds the schema of app_file_rel, relating a file to a rel_id of some rel_type.
 */
package app.database.table

object FileRelTable : BaseTable() {
    override val tableName: String
        get() = "app_file_rel"

    /**
     * file_id is the primary key, so each file can have only one relation row.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( file_id integer primary key, rel_id text, rel_type text, create_user text, create_time text, update_user text, update_time text, " +
                "is_deleted integer )"
    }
}
