/*
 * Company user profile. When avatar arrives as a String, init passes it through b.b and parses the
 * result with Gson into a FileBean that replaces it. Other avatar values are kept.
 */
package com.obrorio.well_message.bean

import com.google.gson.Gson
import o.a.b.a.a0.f.b

class CorpUserBean(val id:Int,val gender:String?,val user_id:Int,val name:String?,val nickname:String?,
                   val description: String?,val mobile:String?,val tel:String?,val email:String?,val corp:String?,
                   val position:String?,var avatar:Any?,val corp_code_path:String?) {
    init {
        if (avatar is String) {
            val json = b.b(avatar as String)
            val gson = Gson()
            this.avatar = gson.fromJson(json, FileBean::class.java)

        }
    }
}
