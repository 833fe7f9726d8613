package com.obrorio.well_message.bean

/**
 * Every field defaults to an empty string except captcha, which defaults to null, so an unset
 * captcha can be told apart from the other unset fields.
 */
class RegisterParBean (var email: String? = "",
                       var name: String? = "",
                       var gender: String? = "",
                       var password: String? = "",
                       var confirmPassword: String? = "",
                       var verifyCode: String? = "",
                       var mobile: String? = "",
                       var tel: String? = "",
                       var corp: String? = "",
                       var corp_id: String? = "",
                       var idCard: String? = "",
                       var mobile_bak: String? = "",
                       var tel_bak: String? = "",
                       var email_bak: String? = "",
                       var captcha: String? = null,
                       var position: String? = "",
                       var account: String? = ""){

}
