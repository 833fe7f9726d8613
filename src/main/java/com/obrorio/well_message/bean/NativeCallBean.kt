/*
 * Immutable holder, though the userIds list stays mutable and can change after construction.
 */
package com.obrorio.well_message.bean

import java.util.ArrayList

class NativeCallBean(

    val conversationType: Int,

    val mediaType: Int,

    val userIds: ArrayList<String>,

    val buddyJid: String

)
