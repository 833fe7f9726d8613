/*
 * Holds the schema of app_corp_user, linking user_id to corp_id with a position and an is_primary
 * flag.
 */
package app.database.table

object CorpUserTable : BaseTable() {
    override val tableName: String
        get() = "app_corp_user"

    /**
     * Only id is a key, so the same user and corp pair can appear in several rows.
     */
    fun createSql(): String {
        return "create table if not exists $tableName" +
                " ( user_id integer, id integer primary key, corp_id integer, position text, sort_order text, create_user text, create_time text, " +
                "update_user text, update_time text, is_deleted integer, is_primary integer )"
    }
}
