/*
 * Holds the schema of app_role, named roles with a description and level.
 */
package app.database.table

object RoleTable : BaseTable() {
    override val tableName: String
        get() = "app_role"

    /**
     * level is stored as text, so comparing levels in SQL compares strings.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( id integer primary key, name text, description text, level text, create_user text, create_time text, update_user text, update_time text, is_deleted integer )"
    }
}
