/*
 * Serializes any object to JSON with a fresh default Gson per call.
 */
package app.util

import com.google.gson.Gson

object JsonUtil {
    fun toJson(data: Any):String{
        val gson = Gson()
        return gson.toJson(data)
    }
}
