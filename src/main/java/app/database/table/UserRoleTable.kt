/*
 * Holds the schema of app_user_role, pairs of user_id and role_id.
 */
package app.database.table

object UserRoleTable : BaseTable() {
    override val tableName: String
        get() = "app_user_role"

    fun createSql(): String {
        // There is no key, so the same pair can be inserted more than once.
        return "create table if not exists $tableName" +
                " ( user_id integer, role_id integer )"
    }
}
