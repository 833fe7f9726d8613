package app.database

import app.database.table.MessageTable
import kotlinx.coroutines.CoroutineScope

class SetMessageStatusCoroutine(val millis2String: String) {
    lateinit var scope: CoroutineScope

    // Sets read_count to -1 for every message sent before millis2String
    fun invokeSuspend() {
        try {
            val sql =
                "UPDATE " + MessageTable.getTableName() + " SET read_count=? WHERE read_count !=? AND send_time<?"
            DatabaseManager.getInstance().database?.run {
                // Both read_count arguments are -1, so rows already at -1 are not rewritten;
                // millis2String is the send_time cutoff.
                execSQL(sql, arrayOf<Any>("-1", "-1", millis2String))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
