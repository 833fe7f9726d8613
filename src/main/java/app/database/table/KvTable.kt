/*
 * Holds the schema of app_kv, storing k and v text pairs per user_id.
 */
package app.database.table

object KvTable : BaseTable() {

    override val tableName: String
        get() = "app_kv"

    /**
     * k is not unique, so several rows may share a key; AUTOINCREMENT keeps ids of deleted rows
     * from being reused.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( k text,id integer primary key autoincrement, v text, user_id text, create_user text, create_time text, update_user text, " +
                "update_time text, is_deleted integer )"
    }
}
