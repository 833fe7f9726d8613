/*
 * Holds the schema of app_message_mark, one mark per buddy and owner pair, with a top flag.
 */
package app.database.table

object MessageMarkTable : BaseTable() {
    override val tableName: String
        get() = "app_message_mark"

    fun createSql(): String {
        // The key is the buddy_id and owner_id pair, so id is not unique, and is_top is 0 unless
        // set.
        return "create table if not exists $tableName" +
                " (   id integer , buddy_id text, owner_id text, create_time text, is_top integer DEFAULT 0" +
                ", primary key (buddy_id , owner_id) )";
    }
}
