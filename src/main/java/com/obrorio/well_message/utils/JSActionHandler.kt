package com.obrorio.well_message.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.util.Log
import app.database.MessageDBManager
import app.database.UserStore
import app.util.ActivityStack
import app.util.AppLogger
import app.util.AppUtils
import app.util.NetworkState
import app.util.PermissionDialog
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.luck.picture.lib.permissions.RxPermissions
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction
import com.smallbuer.jsbridge.core.OnBridgeCallback
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.CorpBean
import com.obrorio.well_message.bean.CorpUserBean
import com.obrorio.well_message.bean.MessageGuyBean
import com.obrorio.well_message.bean.PermissionTypeEnum
import com.obrorio.well_message.ui.PermissionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JSActionHandler {

    class RequestPermissionHandler : BridgeHandler() {

        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("request-permission :" + data)
            val jsonElement = JsonParser.parseString(data)
            // A missing "type" yields null, which matches no permission, so no response is sent.
            val type = jsonElement.asJsonObject.get("type")?.asString
            if (type == PermissionTypeEnum.RECORD_AUDIO.type) {
                val stack = ActivityStack
                val topActivity = stack.topActivity
                // With no top activity, nothing is requested and the callback is never invoked.
                if (topActivity != null) {
                    val rxPermissions = RxPermissions(topActivity)
                    rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                    .subscribe {
                        if (it) {
                            val bean = BaseJSBean<String>()
                            // Code 0 signals success to the page.
                            bean.code = 0
                            bean.message = "成功"
                            val json = Gson().toJson(bean)
                            function.onCallBack(json)
                        } else {
                            val permissionDialog = PermissionDialog
                            // On denial the dialog takes over the callback, so the response to JS
                            // is sent from there.
                            permissionDialog.showPermissionDialog("录音", function)
                        }
                    }
                }
            }
        }

    }

    class GetNetworkStatusHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {


            AppLogger.log("get-network-status :" + data)
            val bean = BaseJSBean<String>()
            bean.code = 0
            bean.message = "成功"
            bean.data = NetworkState.getNetworkType().toString()
            val json = Gson().toJson(bean)
            function.onCallBack(json)
        }
    }

    class MessageStatusHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("message-status :" + data)
            val jsonElement = JsonParser.parseString(data)
            // "id" is required; a missing key throws before anything is marked read.
            val id = jsonElement.asJsonObject.get("id").asString
            // Requires a logged-in profile; the non-null assertion throws otherwise.
            MessageDBManager.markMessageRead(id, UserProfileHolder.getUserProfile()!!.jid.toString())
            val bean = BaseJSBean<String>()
            bean.code = 0
            bean.message = "成功"
            val json = Gson().toJson(bean)
            function.onCallBack(json)
        }
    }

    class OpenNotifySettingsHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("open-notify-settings :" + data)
            // The context must be an Activity or the cast throws; this handler never calls back.
            PermissionActivity.start(context as Activity)

        }
    }

    class TranslateUrlHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("translate-url :" + data)
            val jsonElement = JsonParser.parseString(data)
            val url = jsonElement.asJsonObject.get("url").asString
            // parseUrl receives the callback and is responsible for answering JS.
            AppUtils.parseUrl(url, function)

        }
    }

    class LogCallback(private val tag: String) : OnBridgeCallback {
        override fun onCallBack(data: String?) {
            Log.e("onCallBack", "$data=====$tag")
        }
    }

    /**
     * Shared with the nested loaders through their handler reference.
     */
    private val gson = Gson()
    private val messageDb = MessageDBManager



    class BuddyLookup(
        private val handler: JSActionHandler,
        private val id: Int,
        private val type: String,
        private val call: CallBackFunction
    ) {
        suspend fun lookup() {
            val userProfileHolder = UserProfileHolder.getUserProfile()
            val bean = handler.messageDb.getSingleConversation(id, userProfileHolder!!.jid!!, type)
            val baseJSBean = BaseJSBean<MessageGuyBean>()
            baseJSBean.data = bean
            baseJSBean.setCodeOK()

            // The result is delivered to the bridge on the main dispatcher, whatever dispatcher
            // lookup() was called from.
            withContext(Dispatchers.Main) {
                call.onCallBack(handler.gson.toJson(baseJSBean))
            }
        }

    }

    class CorpUserLoader(
        private val handler: JSActionHandler,
        private val type: String,
        private val corpId: Int,
        private val baseJSBean: BaseJSBean<CorpUserBean>,
        private val call: CallBackFunction
    ) {


        suspend fun load() {
            // Only "groupchat" and "chat" are handled; any other type returns without invoking the
            // callback.
            when (type) {
                "groupchat" -> {
                    // For "groupchat", corpId is looked up as a corp user id; for "chat", it is
                    // looked up as a user id.
                    val bean = UserStore.findCorpUserById(corpId)
                    baseJSBean.data = bean
                    baseJSBean.setCodeOK()
                    withContext(Dispatchers.Main) {
                        call.onCallBack(handler.gson.toJson(baseJSBean))
                    }

                }

                "chat" -> {
                    val bean = UserStore.findCorpUserByUserId(corpId)
                    baseJSBean.data = bean
                    baseJSBean.setCodeOK()
                    withContext(Dispatchers.Main) {
                        call.onCallBack(handler.gson.toJson(baseJSBean))
                    }
                }
            }
        }
    }


    class CorpTreeLoader(
        private val handler: JSActionHandler,
        private val id: Int,
        private val call: CallBackFunction
    ) {

        suspend fun load() {
            val corpCodePath = UserProfileHolder.getUserProfile()!!.corp_code_path!!
            // corp_code_path must be at least four characters, or substring throws; only the first
            // four are used, so a path such as "0012003" gives "0012".
            val corpCode = corpCodePath.substring(0, 4)
            val corps = UserStore.listChildCorps(corpCode, id)
            val baseJSBean = BaseJSBean<List<CorpBean>>()
            baseJSBean.data = corps
            baseJSBean.setCodeOK()
            withContext(Dispatchers.Main) {
                call.onCallBack(handler.gson.toJson(baseJSBean))
            }
        }
    }
}
