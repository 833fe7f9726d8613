/*
 * Base for the table singletons: each supplies its name, and gets a statement that deletes every
 * row.
 */
package app.database.table

abstract class BaseTable {
    abstract val tableName: String

    /**
     * The property already compiles to a getTableName getter, so JvmName gives this function the
     * Java name tableNameOf to avoid the clash.
     */
    @JvmName("tableNameOf") fun getTableName() = tableName

    fun deleteSql(): String {
        // There is no where clause, so every row in the table is removed.
        return "delete from $tableName"
    }
}
