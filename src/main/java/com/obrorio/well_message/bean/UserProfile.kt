/*
 * Holds one user's account, login preferences and contact details in mutable fields that default
 * to empty strings, -1, true, null or a fixed gender. The two login flags are stored as booleans
 * but read and written as 1/0 integers, so 1 maps to true and back to 1. Explicit setters and
 * getters sit beside the generated property accessors under renamed JVM names.
 */
package com.obrorio.well_message.bean

/**
 * 用户信息
 */
class UserProfile(
    var jid: String? = "",
    var id: Long = -1,
    var user_id: Long = -1, //userId
    var nickname:String? = "", //昵称
    var resource: String? = "", //资源
    var hostname: String? = "", //主机名
    var active: Boolean = true,
    var autoLogin: Boolean = true, //自动登录
    var rememberMe: Boolean = true, //记住密码
    var account: String? = "",
    var name: String?= "",
    var sign:String? = "",
    var avatar: FileBean? = null, //头像
    var mobile: String? = "",
    var modules:String? = "", //模块
    var corp:String? = "", //公司
    var password:String?="", //用户密码
    var gender: String? = "男",
    var idCard: String? = "",
    var createTime: String? = "",
    var username: String? = "",
    var tel: String?= "",
    var corp_code_path: String? = "",
    var mobilePhoneBak: String? = "",
    var telBak: String? = "",
    var emailBak: String? = "",
    var email: String? = ""
) {

    /**
     * Reports autoLogin as an integer, which is 1 when true and 0 when false.
     */
    val isAutoLogin:Int
        get() = if (autoLogin) 1 else 0

    /**
     * Follows the same 1/0 mapping as isAutoLogin, here for rememberMe.
     */
    val isRememberMe:Int
        get() = if (rememberMe) 1 else 0




    // Java-style setters and getters the callers use
    @JvmName("putId") fun setId(v: Long) { id = v }
    @JvmName("putUser_id") fun setUser_id(v: Long) { user_id = v }
    @JvmName("putAccount") fun setAccount(v: String?) { account = v }
    @JvmName("putCorp") fun setCorp(v: String?) { corp = v }
    @JvmName("putEmail") fun setEmail(v: String?) { email = v }
    @JvmName("putJid") fun setJid(v: String?) { jid = v }
    @JvmName("putMobile") fun setMobile(v: String?) { mobile = v }
    @JvmName("putTel") fun setTel(v: String?) { tel = v }
    @JvmName("putModules") fun setModules(v: String?) { modules = v }
    @JvmName("putName") fun setName(v: String?) { name = v }
    @JvmName("putGender") fun setGender(v: String?) { gender = v }
    @JvmName("putIdCard") fun setIdCard(v: String?) { idCard = v }
    @JvmName("putPassword") fun setPassword(v: String?) { password = v }
    @JvmName("putTelBak") fun setTelBak(v: String?) { telBak = v }
    @JvmName("putEmailBak") fun setEmailBak(v: String?) { emailBak = v }
    @JvmName("putMobilePhoneBak") fun setMobilePhoneBak(v: String?) { mobilePhoneBak = v }
    @JvmName("putAvatar") fun setAvatar(v: FileBean?) { avatar = v }
    @JvmName("putUsername") fun setUsername(v: String?) { username = v }
    @JvmName("putCreateTime") fun setCreateTime(v: String?) { createTime = v }
    /**
     * Renamed to jidOf for the same reason: a plain getJid would clash with the property getter.
     */
    @JvmName("jidOf") fun getJid() = jid
    @JvmName("idOf") fun getId() = id

    /**
     * Only exactly 1 enables autoLogin. Null, 0 or any other value, such as 2, disables it.
     */
    fun setAutoLogin(integer: Int?) {
        this.autoLogin = integer != null && 1 == integer
    }

    /**
     * Uses the same rule as setAutoLogin, where only 1 gives true.
     */
    fun setRememberMe(integer: Int?) {
        this.rememberMe = integer != null && 1 == integer
    }

    /**
     * Labels corp as department and prints password as is. It omits user_id, username, createTime,
     * tel, corp_code_path and the backup contacts.
     */
    override fun toString(): String {
        return "UserProfile(jid='$jid', id=$id, nickname=$nickname, resource=$resource, hostname=$hostname, active=$active, autoLogin=$autoLogin, rememberMe=$rememberMe, account=$account, name=$name, sign=$sign, avatar=$avatar, mobile=$mobile, modules=$modules, department=$corp, password='$password', gender='$gender', idCard='$idCard', email='$email')"
    }


}
