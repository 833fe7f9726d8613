/*
 * Gson type token for reading a JSON array of objects as maps.
 */
package com.obrorio.well_message.utils

import com.google.gson.reflect.TypeToken

class MapListTypeToken : TypeToken<List<HashMap<String, Any>?>>()
