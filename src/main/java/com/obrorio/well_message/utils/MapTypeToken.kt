/*
 * Gson type token reading a JSON object into a map with nullable values.
 */
package com.obrorio.well_message.utils

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<HashMap<String, Any?>>()
