package app.database.table

abstract class BaseTable {
    abstract val tableName: String

    fun deleteSql(): String {
        return "delete from $tableName"
    }
}
