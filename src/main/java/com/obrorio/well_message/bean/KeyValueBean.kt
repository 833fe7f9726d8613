/*
 * Pairs a key with any value and exposes the value as Gson JSON text, so v=3 gives 3 and a string
 * value comes back quoted.
 */
package com.obrorio.well_message.bean

import com.google.gson.Gson

data class KeyValueBean(val k: String, val v: Any) {
    val value: String
        get() {
            val gson = Gson()
            return gson.toJson(v)
        }
}
