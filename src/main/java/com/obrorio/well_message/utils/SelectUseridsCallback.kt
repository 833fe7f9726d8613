/*
 * Group callback that, on success, posts the bean's user ids value to the default EventBus;
 * failures are silently ignored.
 */
package com.obrorio.well_message.utils

import app.util.GroupClient
import com.obrorio.well_message.bean.SelectUseridsBean
import org.greenrobot.eventbus.EventBus

class SelectUseridsCallback(private val bean: SelectUseridsBean) : GroupClient.GroupCallback {
    override fun onSuccess(msg: String?) {
        EventBus.getDefault().post(bean.getUser_ids());
    }

    override fun onFailure(msg: String?) {
    }
}
