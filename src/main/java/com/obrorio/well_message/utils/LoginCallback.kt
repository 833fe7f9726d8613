/*
 * Turns a login result into the JSON reply for the page, with the result code always copied into
 * the shared bean first. Code 0 completes, caches, saves and push-binds the profile and posts an
 * online event. Codes 401 and 402 set a message. Any other code falls back to a local login.
 */
package com.obrorio.well_message.utils

import app.database.UserStore
import app.im.task.UserProfileCallback
import app.util.AppLogger
import app.util.DateUtil
import app.util.LoginHelper
import app.util.PushManager
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.LoginSuccessBean
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.event.SDOnlineEvent
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class LoginCallback(private val handler: JSActionHandler, private val bean: BaseJSBean<Any?>, private val password: String, private val username: String, private val function: CallBackFunction) : UserProfileCallback {
    override fun onProfileResult(code: Int, profile: UserProfile?) {
        var profile = profile
        AppLogger.log("登录结果:$code  !!!!")
        bean.setCode(code)
        if (code == 0) {
            // Code 0 requires a non-null profile; the password and username from the constructor
            // are written onto it before it is cached and saved.
            profile!!.setPassword(password)

            profile.setCreateTime(DateUtil.currentTimeString)
            profile.setUsername(username)
            UserProfileHolder.userProfile = profile
            val data = LoginSuccessBean()
            data.setUserProfile(profile)
            bean.setData(data)
            PushManager.release()
            PushManager.addAlias(profile.getJid()!!, handler.service.connectedSession, "connectsuccess")
            UserStore.saveProfile(profile)
            EventBus.getDefault().post(SDOnlineEvent(true, "online"))
        } else if (401 == code || 402 == code) {
            bean.setCode(code)
            // 401 gets the wrong-credentials message; 402 gets the pending-review or
            // frozen-account message.
            bean.setMessage(if (401 == code) "用户名或密码错误" else "您的账号待审核或已冻结，请联系管理员")
        } else {
            AppLogger.log("登录失败，离线登录")
            // The reply code becomes the local login's result, and whatever profile the holder
            // then contains is sent with online false; if there is none, no data is attached.
            bean.setCode(LoginHelper.login(username, password))
            profile = UserProfileHolder.userProfile
            if (profile != null) {
                val data = LoginSuccessBean()
                data.setOnline(false)
                data.setUserProfile(profile)
                bean.setData(data)
                PushManager.addAlias(profile.getJid()!!, handler.service.connectedSession, "离线登录")
            }
        }
        // Every branch reaches this line, so the page always gets a reply, delivered through the
        // main dispatcher.
        CoroutineScope(Dispatchers.Main).launch { function.onCallBack(handler.gson.toJson(bean)) }
    }
}
