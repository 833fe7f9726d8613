/*
 * Push payload of an optional action name and its data.
 */
package com.obrorio.well_message.bean

class BasePushBean(var action: String? = null, var data: String? = null)
