/*
 * Holds the schema of app_dict, code and name entries grouped through parent_code.
 */
package app.database.table

object DictTable : BaseTable() {
    override val tableName: String
        get() = "app_dict"

    /**
     * There is no primary key, so duplicate codes are not rejected.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( code text, name text, sort_order text, parent_code text, create_user text, create_time text, update_user text, update_time text, " +
                "is_deleted integer )"
    }
}
