/*
 * Response envelope of code, message and data. A non-success code set while the message is empty
 * gets a default text from HttpErrors. The lowercase properties and the put/Of functions are
 * renamed aliases over the same three fields.
 */
package com.obrorio.well_message.bean

import android.text.TextUtils
import app.util.HttpErrors

class BaseJSBean<T>() {

    var Code: Int = CODE_SUCCESS
        set(value) {
            field = value
            // Example: setting Code to 401 on a fresh bean fills the empty Message with
            // HttpErrors' text for 401. Resetting Code to 0 keeps that text.
            if (value != CODE_SUCCESS && TextUtils.isEmpty(Message)) {
                Message = HttpErrors.getErrorMessageOrDefault(value)
            }
        }
    var Message: String? = ""
    var Data: T? = null

    // The forms callers use; no backing field, so Gson still writes Code/Message/Data
    var code: Int @JvmName("code") get() = Code
        @JvmName("code") set(v) { Code = v }
    var message: String? @JvmName("message") get() = Message
        @JvmName("message") set(v) { Message = v }
    var data: T? @JvmName("data") get() = Data
        @JvmName("data") set(v) { Data = v }
    @JvmName("putCode") fun setCode(v: Int) { Code = v }
    @JvmName("putMessage") fun setMessage(v: String?) { Message = v }
    @JvmName("putData") fun setData(v: T?) { Data = v }
    @JvmName("dataOf") fun getData() = Data

    companion object {
        /**
         * Message is assigned after Code, so the given message, even null, replaces any default
         * text the setter filled in.
         */
        fun setError(code: Int, message: String?) = BaseJSBean<String>().also {
            it.Code = code
            it.Message = message
        }
    }

    fun setCodeOK() {
        Code = CODE_SUCCESS
    }

    override fun toString(): String {
        return "BaseJSBean(Code=$Code, Message='$Message', Data=$Data)"
    }

}

const val CODE_SUCCESS = 0
