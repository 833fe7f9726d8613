/*
 * Applies delete and revoke events from a message object to the local message store through
 * MessageDBManager. dispatchMessage chooses the handler by type string, and any other type returns
 * true with no database change. Deletes whose ids are not found locally are stored as rows in the
 * MessageRdTable table through insertMessageRecord. To write these rows, handleDeleteMessage
 * changes the message object in place, and the handlers are synchronized on this object.
 */
package app.database

import android.content.ContentValues
import app.database.table.MessageRdTable
import app.util.AppLogger
import o.a.b.a.a0.d.b
import o.a.b.a.z.f_2

object MessageHandler {
	val instance get() = this

	/**
	 * 拼接成逗号拼接的字符串
	 */
	private fun joinWithCommas(vector: List<String>): String{

		// ["a","b"] gives "a,b", and an empty list "".
		val builder = StringBuffer()
		for (item in vector){
			builder.append(item + ",")
		}
		// Skipping this on an empty builder avoids deleting at index -1.
		if (builder.isNotEmpty()) builder.deleteCharAt(builder.lastIndex)
		return builder.toString()
	}

	/**
	 * 处理删除消息，为逗号分隔字符串
	 */
	@Synchronized
	@Throws(f_2::class)
	fun handleDeleteMessage(msg: b): Boolean {

		// "a,b,c" splits into [a, b, c]; copying the result into an ArrayList allows removeAll
		// below.
		val ids = msg.M().split(",")
		val serverIds = ArrayList<String>(ids)
		val needDeleteIds = MessageDBManager.getServerIds(msg.M(), msg.E().b().toString())

		// When every id is found locally, all of them are deleted with the original string and
		// false is returned. Otherwise, for ids [a, b, c] with only [a] found, a is deleted,
		// records for b and c are stored, and true is returned.
		if (serverIds.size == needDeleteIds.size) {
			MessageDBManager.deleteMessagesByIds(msg.M(), msg.E().b().toString())
			return false
		} else {
			val storedIds = joinWithCommas(needDeleteIds)
			MessageDBManager.deleteMessagesByIds(storedIds, msg.E().b().toString())

			//把两个数组的差集存起来
			serverIds.removeAll(needDeleteIds)
			// The record is written through msg, whose body and id are given back afterwards
			val body = msg.M()
			val msgId = msg.D()
			// insertMessageRecord reads only from msg, so msg is changed with the id before each
			// insert.
			for (id in serverIds) {
				msg.P(id)
				msg.I(id)
				val result = insertMessageRecord("sddz:delete-message", msg)
				AppLogger.Logger2.log("HeadLineDBManager", "插入删除消息:" + result)
			}
			msg.P(body)
			msg.I(msgId)
			return true
		}
	}

	/**
	 * 根据消息不同类型，进行不同的处理，消息总代码，解耦合
	 */
	@Throws(f_2::class)
	fun dispatchMessage(type: String, msg: b): Boolean {
		return when(type){
			"sddz:delete-message" -> handleDeleteMessage(msg)
			"sddz:revoke-message" -> handleRevokeMessage(msg)
			else -> true
		}
	}
	/**
	 * 处理撤回消息
	 */
	@Synchronized
	@Throws(f_2::class)
	fun handleRevokeMessage(msg: b): Boolean {

		// When the id is found for this user, the stored message is updated and false is returned;
		// otherwise nothing is written and true is returned.
		val id = msg.D()
		val userId = msg.E().b().toString()
		val list = MessageDBManager.getServerIds(id, userId)
		if (list.size > 0) {
			MessageDBManager.updateMessageByServerId(msg)
			return false
		} else {
			return true
		}
	}

	/**
	 * 向rd表插入一条消息记录
	 */
	@Synchronized
	@Throws(f_2::class)
	fun insertMessageRecord(type: String, msg: b): Long? {

		// Builds one row from msg and the given type, and returns DatabaseManager.insertRow's
		// result: the row id, -1 on failure, or null when the database is not open.
		val contentValues = ContentValues()
		contentValues.put("body", msg.M())
		contentValues.put("rd_type", type)
		contentValues.put("server_id", msg.D())
		contentValues.put("user_id", msg.E().b().toString())
		return DatabaseManager.insertRow(MessageRdTable.getTableName(), contentValues)
	}
}
