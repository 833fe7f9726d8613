/*
 * Holds the schema of app_login_user, with the identity columns named through UserTable constants
 * so both tables use the same names.
 */
package app.database.table

object LoginUserTable : BaseTable() {
    override val tableName: String
        get() = "app_login_user"

    /**
     * Renaming a UserTable constant renames the column here too, but existing tables keep their
     * old names.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( ${UserTable.id} integer primary key, ${UserTable.account} text, ${UserTable.jid} text, ${UserTable.mobile} text, ${UserTable.email} text, " +
                "create_user text, create_time text, update_user text, update_time text, ${UserTable.password} text, ${UserTable.username} text, " +
                "is_deleted integer )"
    }
}
