/*
 * Runs SQL that arrives as text with named @parameters against the shared database, and wraps each
 * outcome in a BaseJSBean with a status code. query and execute first call validateTransaction.
 * They then rewrite each @name into a positional ? using paramPattern, collect the names in order
 * with extractParams and map them to values with bindArgs. Only one transaction is tracked at a
 * time, by a caller-chosen token in currentTransaction: beginTransaction sets it, and
 * commitTransaction or endTransaction must get the same token to clear it. Codes are 0 for
 * success, 404 for a token mismatch, 501 for no open transaction and 405 for a thrown exception.
 */
package app.database

import android.text.TextUtils
import com.obrorio.well_message.bean.BaseJSBean
import net.sqlcipher.Cursor
import java.util.regex.Pattern

object SqlExecutor {
    /**
     * Token of the open transaction, or null when none is open; it lives in the singleton, so
     * every caller in the process sees the same one.
     */
    private var currentTransaction: String? = null
    /**
     * Matches @, the shortest name, then the first whitespace, comma or closing parenthesis; group
     * 2 keeps that terminator, so a name at the very end of the text only matches if some
     * character follows it.
     */
    val paramPattern = "@(.*?)(\\s|,|\\))"

    /**
     * Returns 0 after opening a database transaction under the given token, or 404 when any token
     * is already held.
     */
    fun beginTransaction(transaction: String): Int {
        // Any open transaction, the same one too, refuses a new one (no nested transaction)
        if (checkTransaction(transaction) != 501) {
            return 404
        }
        currentTransaction = transaction
        DatabaseManager.instance.getDatabase()?.beginTransaction()
        return 0
    }

    /**
     * Ends the open transaction without marking it successful, so its changes are rolled back; on
     * 501 or 404 nothing is ended and the token stays as it was.
     */
    fun endTransaction(transaction: String): Int {
        val status = checkTransaction(transaction)
        if (status == 0) {
            DatabaseManager.instance.getDatabase()?.endTransaction()
            currentTransaction = null
        }
        return status
    }

    /**
     *  检查事务是否一致
     */
    fun checkTransaction(transaction: String): Int {
        // 501 means nothing is open, 404 means a different token is open, 0 means the token
        // matches.
        if (TextUtils.isEmpty(currentTransaction)) {
            return 501
        }
        if (currentTransaction != transaction) {
            return 404
        }
        return 0
    }

    /**
     * 存在未提交的事务时，调用方必须传入相同的事务
     */
    fun validateTransaction(transaction: String?): Int {
        // Only an open transaction can refuse a caller, and with none open any token passes, even
        // a non-empty one; example: with 'tx1' open, null or 'tx2' gives 404 and 'tx1' gives 0.
        if ((!TextUtils.isEmpty(currentTransaction) && TextUtils.isEmpty(transaction)) ||
            (!TextUtils.isEmpty(currentTransaction) && !TextUtils.isEmpty(transaction) && transaction != currentTransaction)
        ) {
            return 404
        }
        return 0
    }

    /**
     * 绑定参数值
     */
    fun bindArgs(params: List<String>, args: Map<String, Any?>?): Array<Any?>? {
        if (args != null) {
            // Names are looked up in order, so a repeated name yields its value twice and a name
            // missing from args yields null; a null map returns null, meaning nothing is bound.
            return params.map { args[it] }.toTypedArray()
        }
        return null
    }

    /**
     * 解析@参数
     */
    fun extractParams(sql: String): List<String> {
        val m = Pattern.compile(paramPattern).matcher(sql)
        val result = mutableListOf<String>()
        while (m.find()) {
            // The match holds the @ and the terminator, and substring drops both: in 'id=@id and'
            // the match is '@id ' and 'id' is added.
            val item = m.group()
            result.add(item.substring(1, item.length - 1))
        }
        return result
    }

    fun getCurrentTransaction(): String? {
        return currentTransaction;
    }

    fun query(
        sql: String,
        dataType: String,
        args: Map<String, Any?>?,
        transaction: String?
    ): BaseJSBean<List<Map<String, Any>>> {
        val result = BaseJSBean<List<Map<String, Any>>>()

        if (validateTransaction(transaction) == 404) {
            result.code = 404
            result.message = "事务不匹配，存在未提交的事务"
            return result
        }

        val dataList = mutableListOf<Map<String, Any>>()

        try {

            // Semicolons are removed and a space is appended, so a trailing @name still has a
            // terminator for paramPattern.
            val formatSql = "${sql.replace(";", "")} ";


            // Each @name becomes ?, and $2 puts its terminator back: 'select * from t where
            // id=@id' becomes 'select * from t where id=? '.
            val querySql = formatSql.replace(paramPattern.toRegex(), "?\$2");


            var params: Array<String?>? = null;

            if (args != null && args.isNotEmpty()) {
                // Names are read from formatSql, which still contains them, so their order matches
                // the ? marks; every value is handed to rawQuery as a string.
                val bindArgs = bindArgs(extractParams(formatSql), args)
                params = bindArgs?.map { it?.toString() }?.toTypedArray()
            }

            val database = DatabaseManager.instance.getDatabase()
            // With no database, the result is returned without data.
            val cursor = database?.rawQuery(querySql, params) ?: return result

            // use closes the cursor even when reading a row throws.
            cursor.use { it ->
                val columnNames = it.columnNames;

                while (it.moveToNext()) {
                    val rowData = HashMap<String, Any>()
                    columnNames.forEach { columnName ->
                        val columnIndex = it.getColumnIndex(columnName)
                        val type = it.getType(columnIndex)


                        // NULL columns match no branch, so their key is left out of the row map
                        // instead of being set to null.
                        when (type) {
                            Cursor.FIELD_TYPE_INTEGER -> rowData[columnName] = it.getLong(columnIndex)
                            Cursor.FIELD_TYPE_FLOAT -> rowData[columnName] = it.getDouble(columnIndex)
                            Cursor.FIELD_TYPE_STRING -> rowData[columnName] =
                                it.getString(columnIndex)

                            Cursor.FIELD_TYPE_BLOB -> rowData[columnName] = it.getBlob(columnIndex)
                        }

                    }

                    dataList.add(rowData)

                    // Any dataType other than array stops after the first row, so data then holds
                    // at most one map.
                    if (dataType == "array") {
                        continue;
                    } else {
                        result.data = dataList;
                        break;
                    }


                }


                // This is also reached when no row matched, and data is then an empty list.
                result.data = dataList
            }
        } catch (e: Exception) {
            // Any failure, SQL errors included, is returned as code 405 with the exception message
            // instead of being thrown.
            result.message = "${e.message}"
            result.code = 405
            e.printStackTrace()
        }

        return result
    }

    /**
     * Marks the open transaction successful before ending it, so its changes are kept; the codes
     * are the same as in endTransaction.
     */
    fun commitTransaction(transaction: String): Int {
        val status = checkTransaction(transaction)
        if (status == 0) {
            DatabaseManager.instance.getDatabase()?.setTransactionSuccessful()
            DatabaseManager.instance.getDatabase()?.endTransaction()
            currentTransaction = null;
        }
        return status
    }

    fun execute(sql: String, args: Map<String, Any>?, transaction: String?): BaseJSBean<Long> {
        val result = BaseJSBean<Long>()

        if (validateTransaction(transaction) == 404) {
            result.code = 404
            result.message = "事务不匹配，存在未提交的事务"
            return result;
        }

        try {

            // Semicolons are removed, a space goes before each closing parenthesis and one more is
            // appended, so every @name is followed by a terminator.
            val trimmedSql = "${sql.replace(";", "").replace(")", " )")} "
            // If the text contains insert or replace anywhere, in any case, each @name and its
            // terminator become ?,; otherwise the terminator is kept as in query: 'update t set
            // a=@a where id=@id' becomes 'update t set a=? where id=? '.
            val formatSql = trimmedSql.let {
                var temp = it.replace(
                    paramPattern.toRegex(),
                    if (Regex("insert", RegexOption.IGNORE_CASE).containsMatchIn(it) ||
                        Regex("replace", RegexOption.IGNORE_CASE).containsMatchIn(it)
                    ) "?," else "?\$2"
                )
                temp.replace(",)",")");
            }

            var params: Array<Any?>? = null;

            if (args?.isNotEmpty() == true) {
                // Names come from trimmedSql, before rewriting, so their order matches the ?
                // positions.
                params = bindArgs(extractParams(trimmedSql), args)
            }
            val database = DatabaseManager.instance.getDatabase()
            val statement = database?.compileStatement(formatSql) ?: return result


            // Binding positions start at 1, hence index + 1; Int and Long bind as integers, Float
            // and Double as reals, Boolean as the text true or false, and null or any other type
            // as NULL.
            params?.let {
                it.forEachIndexed { index, any ->
                    when (any) {
                        null -> statement.bindNull(index + 1)
                        is Long -> statement.bindLong(index + 1, any)
                        is Float -> statement.bindDouble(index + 1, any.toDouble())
                        is Double -> statement.bindDouble(index + 1, any)
                        is Int -> statement.bindLong(index + 1, any.toLong())
                        is String -> statement.bindString(index + 1, any)
                        is Boolean -> statement.bindString(index + 1, any.toString())
                        else -> statement.bindNull(index + 1)
                    }
                }
            }

            // executeInsert returns the new row id, and executeUpdateDelete returns the number of
            // rows changed.
            if (formatSql.contains("insert", true) || formatSql.contains("replace", true)) {
                result.data = statement.executeInsert()
            } else {
                result.data = statement.executeUpdateDelete().toLong()
            }
            statement.close();
        } catch (e: Exception) {
            result.message = "${e.message}"
            result.code = 405
            e.printStackTrace()
        }

        return result
    }
}
