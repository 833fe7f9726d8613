/*
 * Wraps a list of NotifyDataBean under the key data.
 */
package com.obrorio.well_message.bean

data class Data(val data: List<NotifyDataBean>)
