/*
 * Event carrying a list of MessageAppBuddyBean items to update.
 */
package com.obrorio.well_message.event

import com.obrorio.well_message.bean.MessageAppBuddyBean

class UpdateAppBuddyEvent(
    val msgs: List<MessageAppBuddyBean>
)
