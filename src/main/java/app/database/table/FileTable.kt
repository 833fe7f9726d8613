/*
 * Holds the schema of app_file, one row per stored file with its paths, name, extension, content
 * type, size and hash.
 */
package app.database.table

object FileTable : BaseTable() {
    override val tableName: String
        get() = "app_file"

    /**
     * size is declared text, so numeric ordering or comparison needs a cast in SQL.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( id integer primary key, name text, path text, source_path text, source_name text, ext text, content_type text, size text, hash text, " +
                "keywork text, create_user text, create_time text, update_user text, update_time text, is_deleted integer )"
    }
}
