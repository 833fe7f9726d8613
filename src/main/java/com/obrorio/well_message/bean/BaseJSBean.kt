package com.obrorio.well_message.bean

import android.text.TextUtils
import app.util.HttpErrors

class BaseJSBean<T>() {

    var Code: Int = CODE_SUCCESS
        set(value) {
            field = value
            if (value != CODE_SUCCESS && TextUtils.isEmpty(Message)) {
                Message = HttpErrors.instance.getErrorMessageOrDefault(value)
            }
        }
    var Message: String? = ""
    var Data: T? = null

    companion object {
        /**
         * Message is set after Code, so the caller's message, even null, replaces any default the
         * Code setter filled in.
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
