/*
 * Carries a possibly null list of NotifyDataBean items to subscribers.
 */
package com.obrorio.well_message.event

import com.obrorio.well_message.bean.NotifyDataBean

class DataNotifyEvent(val list:List<NotifyDataBean>?)
