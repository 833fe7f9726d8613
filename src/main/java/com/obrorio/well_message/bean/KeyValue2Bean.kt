/*
 * Holds optional sound, vibration and theme settings, where null means unset.
 */
package com.obrorio.well_message.bean

data class KeyValue2Bean(
    val sound: Boolean?,
    val vibrate: Boolean?,
    val userTheme: String?
)
