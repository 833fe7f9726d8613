/*
 * Holds the schema of app_module, a tree of modules through parent_id, each with a url, icon,
 * version and closed flag.
 */
package app.database.table

object ModuleTable : BaseTable() {
    override val tableName: String
        get() = "app_module"

    fun createSql(): String {
        // parent_id, is_closed and sort_order are text, so sorting by sort_order compares strings.
        return "create table if not exists $tableName" +
                " ( id integer primary key, name text, version text, parent_id text, title text, module_type text, url text, icon text, " +
                "package_id text, is_closed text, sort_order text, create_user text, create_time text, update_user text, update_time text, is_deleted integer )"
    }
}
