/*
 * Connects to a host through AccountCreator, waits for a registration form on its event bus, fills
 * that form from a caller-built RegisterParBean and submits it. startCheck subscribes the form
 * listener first, then connects on a background coroutine and reports the connect outcome to
 * CreatorCallback.onFailure on the main thread. When the form arrives, createBean and register run
 * on the main thread. The registration reply callbacks write errorCode and errorMessage, and
 * startCheck reads that same errorMessage when it reports.
 */
package app.im.task

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.presence.AccountCreator
import app.presence.CauseFinder
import app.util.AppLogger
import com.obrorio.well_message.bean.RegisterParBean
import java.security.cert.X509Certificate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import o.a.b.a.a0.c.z.b
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.n_2
import o.a.b.a.a0.d.a

class AccountCreatorTask : ImTask {

    /**
     * createBean is called on the main thread with the received form; onFailure gets code 0 after
     * a successful connect, -2 with a certificate chain, or 400.
     */
    interface CreatorCallback {
        fun createBean(form:b):RegisterParBean
        fun onFailure(code:Int,message:String,chain:Array<X509Certificate>?)
    }

    private lateinit var accountCreator: AccountCreator
    /**
     * Copied from startCheck; when true, register also passes the value "check" under the key
     * "check".
     */
    private var checkEnabled:Boolean = false
    private var registrationForm:b? = null
    private var errorCode = 0
    /**
     * Starts empty and changes only when a registration error reply carries a recognised type, so
     * startCheck often reports an empty message.
     */
    private var errorMessage = ""

    fun startCheck(hostname:String, context:Context,checkEnabled:Boolean, call:CreatorCallback){
        this.checkEnabled = checkEnabled
        accountCreator = AccountCreator(hostname)
        CoroutineScope(Dispatchers.Default).launch {
            // The listener is registered before connect, so a form delivered while connecting
            // still reaches h0.
            accountCreator.eventBus().a(o.a.b.a.a0.c.z.a.d_2.a_2::class.java,
                object : o.a.b.a.a0.c.z.a.d_2 {
                    override fun h0(
                        client: n_2?,
                        iq: a?,
                        unifiedRegistrationForm: b?
                    ) {
                        AppLogger.Logger2.log("SUCCESS 1")
                        // Throws NullPointerException if the form is null, before any register
                        // call.
                        registrationForm = unifiedRegistrationForm!!
                        CoroutineScope(Dispatchers.Main).launch {
                            val user = call.createBean(unifiedRegistrationForm)
                            register(user, accountCreator , unifiedRegistrationForm)
                        }
                    }
                }
            )
            // Runs on the Default dispatcher; its boolean picks one of three reported codes below.
            val isSuccess = accountCreator.connect(context)
            // 2. 后续操作：根据验证结果更新 UI 或执行其他逻辑
            if (isSuccess) {
                AppLogger.Logger2.log("SUCCESS 2")
                withContext(Dispatchers.Main) {
                    // A successful connect is reported through onFailure with code 0.
                    call.onFailure(0,errorMessage,null)
                }
            }else{
                // A non-null cause from CauseFinder yields code -2 plus its certificate chain;
                // otherwise the last error message is logged and code 400 is sent.
                val result = CauseFinder.findCause(accountCreator.lastError())
                if(result!=null){
                    withContext(Dispatchers.Main) {
                        call.onFailure(-2,errorMessage,result.chain)
                    }
                }else{
                    val error = accountCreator.lastErrorMessage()
                    if(error != null){ Log.e("ServiceCheckTask", error) }
                    withContext(Dispatchers.Main) {
                        call.onFailure(400,errorMessage,null)
                    }
                }

            }
        }
    }

    /**
     * Requires a non-null email when account is empty; every value is passed to the form before b1
     * submits it, and the reply comes back through the c_2 callbacks.
     */
    fun register(user:RegisterParBean,accountCreator: AccountCreator,unifiedRegistrationForm:b){
        val registrationService = accountCreator.modulesManager().f(o.a.b.a.a0.c.z.a::class.java)
        try {
            // 未填写账号时用邮箱 @ 前的部分作为用户名
            if(TextUtils.isEmpty(user.account)){
                unifiedRegistrationForm.P(user.email?.lowercase()!!.split("@")[0])
            }else{
                unifiedRegistrationForm.P(user.account)
            }

            unifiedRegistrationForm.O(user.password)
            unifiedRegistrationForm.N(user.email?.lowercase())
            unifiedRegistrationForm.A("corp",user.corp)
            unifiedRegistrationForm.A("corp_id",user.corp_id)
            unifiedRegistrationForm.A("position",user.position)
            unifiedRegistrationForm.A("tel",user.tel)
            unifiedRegistrationForm.A("name",user.name?.lowercase(Locale.getDefault()))
            unifiedRegistrationForm.A("gender",user.gender)
            unifiedRegistrationForm.A("mobile",user.mobile)
            unifiedRegistrationForm.A("id_card",user.idCard)
            unifiedRegistrationForm.A("mobile_bak",user.mobile_bak)
            unifiedRegistrationForm.A("tel_bak",user.tel_bak)
            unifiedRegistrationForm.A("email_bak",user.email_bak)
            unifiedRegistrationForm.A("position",user.position)
            unifiedRegistrationForm.A("account",user.account)
            // A null or empty captcha is left out entirely.
            if(!user.captcha.isNullOrEmpty()){
                unifiedRegistrationForm.A("captcha",user.captcha)
            }
            if(checkEnabled){
                unifiedRegistrationForm.A("check","check")
            }
            registrationService.b1(unifiedRegistrationForm, object :
                c_2 {
                override fun a(result: d_2?) {
                    AppLogger.Logger2.log("注册 onSuccess " + result)
                    accountCreator.onRegisterSuccess()
                }

                // errorCode and errorMessage change only when result is non-null, its F() equals
                // e_2.error and it has an error child; types account, mobile and email map to
                // messages, others to "". onRegisterFailure runs on every path.
                override fun b(result: d_2?, error: o.a.b.a.q.a?) {
                    if (result != null) {
                        val failure:a = result as a
                        val errorNode = result.c("error")
                        if (e_2.error == failure.F()) {
                            if (errorNode != null) {
                                // Throws if the code attribute is missing or not numeric.
                                val code = errorNode.a("code")!!.toInt()
                                val type = errorNode.a("type")
                                errorCode = code
                                errorMessage = when (type) {
                                    "account" -> { "账号已被注册" }
                                    "mobile" -> { "手机已被注册" }
                                    "email" -> { "邮箱已被注册" }
                                    else -> { "" }
                                }
                            }
                        }
                    }
                    AppLogger.Logger2.log("注册 onError:" + error + ":" + result)
                    accountCreator.onRegisterFailure()
                }

                // A timeout ends in onRegisterFailure without touching errorCode or errorMessage.
                override fun c() {
                    AppLogger.Logger2.log("注册 onTimeout")
                    accountCreator.onRegisterFailure()
                }
            })
        } catch (ex:o.a.b.a.x.a) {
            AppLogger.Logger2.log(ex.message)
        }
    }


}
