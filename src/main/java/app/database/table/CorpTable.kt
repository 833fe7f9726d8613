/*
 * Holds the schema of app_corp, a tree of corps linked through parent_id, with code_path, level
 * and sort_order describing position.
 */
package app.database.table

object CorpTable : BaseTable() {
    override val tableName: String
        get() = "app_corp"

    /**
     * The statement is a no-op when the table exists, so column changes need separate handling.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( id integer primary key, name text, corp_type text, corp_code text, code_path text, parent_id integer, description text, level integer, sort_order integer, create_user text, " +
                "create_time text, update_user text, update_time text, is_deleted integer )"
    }
}
