/*
 * Sends a user profile as an XMPP IQ of type set and reports the outcome to a CallBackFunction as
 * JSON. submitProfile starts a RunCoroutine on Dispatchers.Default. Its run first uploads avatar
 * files that have a local path but no id yet, then passes the IQ from buildProfileIq to jaxmpp.u
 * together with a ResponseCallback. buildProfileIq puts one data-form field, made by buildField,
 * for each non-null UserProfile property inside an sddz:user-profile query. The check flag is
 * shared by run and buildProfileIq. Each ResponseCallback method serialises the same BaseJSBean
 * with Gson and delivers it on Dispatchers.Main.
 */
package app.im.task

import android.text.TextUtils
import app.presence.IqRequests
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.UserProfile
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class ChangeUserTask(val jaxmpp: o.a.a.b) : ImTask {
    /**
     * Only submitWithCheck writes this, and its value carries over to later submitProfile calls;
     * when true, run skips uploads and buildProfileIq adds a check field.
     */
    private var check = false
    private val uploader = FileUploadTask(jaxmpp.f(o.a.b.a.a0.c.t.a/*HttpFileUploadModule*/::class.java))
    private fun buildProfileIq(profile: UserProfile): o.a.b.a.a0.d.a {
        val iq = o.a.b.a.a0.d.a.L()
        iq.H(o.a.b.a.i_2.h(jaxmpp.i().f()))
        iq.J(o.a.b.a.i_2.f(IqRequests.getSessionManagerJid()))
        iq.I(o.a.b.a.o_2.a())
        iq.K(o.a.b.a.a0.d.e_2.set)
        val query: o.a.b.a.z.b = IqRequests.buildQuery("sddz:user-profile")
        //构建表单
        val form = o.a.b.a.z.d_2.b("x", null, "jabber:x:data")
        // Marks the jabber:x:data form as a submission.
        form.j("type", "submit")
        query.i(form)
        //单个Field
        profile.name?.let { form.i(buildField("name", it)) }
        profile.mobile?.let { form.i(buildField("mobile", it)) }
        profile.gender?.let { form.i(buildField("gender", it)) }
        profile.tel?.let { form.i(buildField("tel", it)) }
        profile.telBak?.let { form.i(buildField("tel_bak", it)) }
        profile.mobilePhoneBak?.let { form.i(buildField("mobile_bak", it)) }
        profile.emailBak?.let { form.i(buildField("email_bak", it)) }
        profile.avatar?.let {
            // Gson builds a new FileBean from the avatar's string form, so clearing path,
            // message_id and thumb_path here leaves userProfile.avatar untouched, while any ids
            // that run filled in are carried into the field.
            val file = Gson().fromJson<FileBean>(it.toString(), FileBean::class.java)
            file.path = null
            file.message_id = null
            file.thumb_path = null
            form.i(buildField("avatar", file.toString()))
        }
        if (check){
            form.i(buildField("check", "check"))
        }
        //组合
        iq.i(query)
        return iq
    }

    private fun buildField(fieldName: String, fieldValue: String): o.a.b.a.z.b {
        val field = o.a.b.a.z.d_2.a("field")
        field.j("type", "text-single")
        field.j("var", fieldName)
        val value = o.a.b.a.z.d_2.a("value")
        value.p(fieldValue)
        field.i(value)
        return field
    }

    private fun parseIdFromUri(uri: String): String? {
        val slots = uri.split("/")
        return if (slots.size == 1)
            slots.first()
        else slots[slots.size - 2]
    }

    //上传文件并发送
    fun submitProfile(userProfile: UserProfile, function: CallBackFunction) {
        //耗时操作放在协程计算
        CoroutineScope(Dispatchers.Default).launch {
            RunCoroutine(userProfile,function).run()
        }

    }
    fun submitWithCheck(userProfile: UserProfile, check:Boolean, function: CallBackFunction) {
        this.check = check
        submitProfile(userProfile,function)
    }
    private inner class RunCoroutine(private val userProfile: UserProfile, private val function: CallBackFunction) {
        private inner class ResponseCallback(
                private val bean: BaseJSBean<UserProfile>,
                private val gson: Gson)
            : o.a.b.a.c_2 {
            /**
             * Leaves code as it is and attaches the submitted profile, including any avatar ids
             * set during run.
             */
            override fun a(result: o.a.b.a.a0.d.d_2?) {
                bean.data = userProfile
                CoroutineScope(Dispatchers.Main).launch {
                    function.onCallBack(gson.toJson(bean))
                }
            }

            /**
             * Reports 500 with no data, whatever result and error hold.
             */
            override fun b(result: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                bean.code = 500
                CoroutineScope(Dispatchers.Main).launch {
                    function.onCallBack(gson.toJson(bean))
                }
            }

            /**
             * Reports 503; this method receives no result at all.
             */
            override fun c() {
                bean.code = 503
                CoroutineScope(Dispatchers.Main).launch {
                    function.onCallBack(gson.toJson(bean))
                }
            }
        }

        fun run() {
            val file = userProfile.avatar
            // With check set, no uploads happen; otherwise the thumbnail and the main file are
            // each uploaded only if they have a path and no id, so an avatar that already has ids
            // is not sent again.
            if (file != null && !check) {
                if (file.thumb_id == null && !TextUtils.isEmpty(file.thumb_path)) {
                    val slot = uploader.requestUploadSlot("application/octet-stream", file.thumb_path!!)
                    var fileId: String? = null
                    // If no slot is returned or the upload fails, fileId stays null and thumb_id
                    // remains null in the sent avatar.
                    if (slot != null && uploader.uploadFile(slot, "application/octet-stream", File(file.thumb_path!!), null))
                        fileId = parseIdFromUri(slot.a())
                    file.thumb_id = fileId
                }
                if (file.id == null && !TextUtils.isEmpty(file.path)) {
                    val slot = uploader.requestUploadSlot("application/octet-stream", file.path!!)
                    var fileId: String? = null
                    if (slot != null && uploader.uploadFile(slot, "application/octet-stream", File(file.path!!), null))
                        fileId = parseIdFromUri(slot.a())
                    file.id = fileId
                }
            }
            //post iq
            val result = BaseJSBean<UserProfile>()
            Gson().let {
                // A new Gson and result bean are created for each submission; the callback changes
                // this bean and then serialises it.
                jaxmpp.u(buildProfileIq(userProfile), ResponseCallback(result, it))
            }
        }

    }
}
