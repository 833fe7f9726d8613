package app.database

import app.database.table.MessageTable

class SetMessageStatusCoroutine(val cutoffTime: String) {
    // Sets read_count to -1 for every message sent before cutoffTime
    fun execute() {
        try {
            val sql =
                "UPDATE " + MessageTable.getTableName() + " SET read_count=? WHERE read_count !=? AND send_time<?"
            DatabaseManager.getInstance().database?.run {
                // Both read_count arguments are -1, so rows already at -1 are not rewritten;
                // cutoffTime is the send_time cutoff.
                execSQL(sql, arrayOf<Any>("-1", "-1", cutoffTime))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
