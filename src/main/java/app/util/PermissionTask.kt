/*
 * Starts a voice or video call requested by the page once the top activity has been granted
 * microphone, camera and storage permissions, plus Bluetooth ones on API 31 and up. run asks
 * RxPermissions for that set and hands the result to PermissionResultConsumer, which either shows
 * the permission dialog or starts the call. A one-to-one call starts at once, answers the page and
 * sends an invite. A group call first creates a group on an IO coroutine, and GroupCallCallback
 * then finishes the call or reports the failure.
 */
package app.util

import android.Manifest
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.luck.picture.lib.permissions.RxPermissions
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.CODE_SUCCESS
import com.obrorio.well_message.bean.NativeCallBean
import com.smallbuer.jsbridge.core.CallBackFunction
import io.reactivex.functions.Consumer
import io.rong.callkit.RongCallKit
import io.rong.imlib.model.Conversation
import app.im.task.GroupInviteTask
import app.im.task.ImTask
import app.im.task.InviteTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.a.b

class PermissionTask(
    val jaxmpp: b,
    val function: CallBackFunction,
    val callBean: NativeCallBean,
    val context: Context?
) : ImTask {

    override fun run() {
        super.run()
        // With no activity on top, nothing is requested and the page gets no answer.
        var activity = ActivityStack.topActivity
        if (activity != null) {
            val permissions =
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            val permis = arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            // Example: on API 30 only the four audio, camera and storage permissions are
            // requested, while on API 31 all seven are.
            val requested = if (Build.VERSION.SDK_INT >= 31) permissions else permis

            RxPermissions(activity).request(*requested).subscribe(PermissionResultConsumer(this))
        }

    }

    class PermissionResultConsumer : Consumer<Boolean> {

        private var task: PermissionTask

        constructor(task: PermissionTask) {
            this.task = task
        }

        /**
         * A mediaType of 1 means audio and every other value means video. A conversationType of 1
         * starts a single call to the first user id, 3 starts a group call, and any other value
         * does nothing.
         */
        override fun accept(granted: Boolean?) {
            // Denied: the dialog answers the page and no call starts.
            if (granted != true) return PermissionDialog.showPermissionDialog("麦克风和相机", task.function)
            // Invitation text sent with the invite, built from the current user's name.
            val typeStr =
                if (task.callBean.mediaType == 1) "${UserProfileHolder.getUserProfile()!!.name}邀请你语音通话"
                else "${UserProfileHolder.getUserProfile()!!.name}邀请你视频通话"

            val mediaType =
                if (task.callBean.mediaType == 1) RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO
                else RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO
            if (task.callBean.conversationType == 1) {
                RongCallKit.startSingleCall(
                    task.context,
                    task.callBean.userIds[0],
                    mediaType,
                    task.callBean.buddyJid
                )
                // The page is told of success right after the call screen is launched, before the
                // invite is sent.
                val data = BaseJSBean<Any>()
                data.code = CODE_SUCCESS
                data.message = "成功"
                val json = Gson().toJson(data)
                task.function.onCallBack(json)
                InviteTask(
                    task.jaxmpp,
                    task.callBean.userIds[0],
                    typeStr
                ).run()
            } else if (task.callBean.conversationType == 3) {
                // The current user is added to the member list only if missing, so the created
                // group includes the caller. GroupCallCallback removes that id again.
                CoroutineScope(Dispatchers.IO).launch {
                    val userId = UserProfileHolder.getUserProfile()!!.id.toString()
                    if (!task.callBean.userIds.contains(userId)) {
                        task.callBean.userIds.add(userId)
                    }
                    GroupClient.createGroup(
                        task.callBean.userIds, "call",
                        GroupCallCallback(
                            task,
                            mediaType,
                            typeStr,
                            userId
                        )
                    )
                }
            }
        }

        /**
         * Carries what the group path needs once the group exists: the task, the chosen media
         * type, the invitation text and the caller's id.
         */
        class GroupCallCallback : GroupClient.GroupCallback {
            private var task: PermissionTask
            private var mediaType: RongCallKit.CallMediaType
            private var typeString: String
            private var userId: String

            constructor(
                task: PermissionTask,
                mediaType: RongCallKit.CallMediaType,
                typeString: String,
                userId: String
            ) {
                this.task = task
                this.mediaType = mediaType
                this.typeString = typeString
                this.userId = userId
            }

            /**
             * Example: userIds ["7","9"] with caller "3" creates the group with ["7","9","3"].
             * Here "3" is removed, so the call and the group invite go to ["7","9"].
             */
            override fun onSuccess(groupId: String) {
                task.callBean.userIds.remove(userId)
                RongCallKit.startMultiCall(
                    task.context, Conversation.ConversationType.GROUP, groupId, mediaType,
                    task.callBean.userIds, task.callBean.buddyJid
                )
                val data = BaseJSBean<Any>()
                data.code = CODE_SUCCESS
                data.message = "成功"
                val json = Gson().toJson(data)
                task.function.onCallBack(json)
                GroupInviteTask(
                    task.jaxmpp,
                    task.callBean.buddyJid,
                    task.callBean.userIds,
                    typeString
                ).run()
            }

            /**
             * A failure answers with code 500, and the callback is posted on the main dispatcher.
             */
            override fun onFailure(err: String) {
                val data = BaseJSBean<Any>()
                data.code = 500
                data.message = "请求数据异常"
                val json = Gson().toJson(data)
                CoroutineScope(Dispatchers.Main).launch {
                    task.function.onCallBack(json)
                }
            }
        }

    }
}
