/*
 * Describes a logged-in session with its online state, session id, user profile, version strings
 * and a settings block whose server URLs are built from the app config.
 */
package com.obrorio.well_message.bean

import com.obrorio.well_message.APP
import app.util.AppConfig

data class LoginSuccessBean(
        var isLogined: Boolean = true,
        var isOnline: Boolean = true,
        var SID: String? = APP.defaultSid(),
        var userProfile: UserProfile? = null,
        var clientVersion: String = "2.4.5",
        var serverVersion: String = "8.1.0",
        val settings: Settings = Settings()
) {
    /**
     * JvmName renames these JVM methods so they do not clash with the setters Kotlin already
     * generates for userProfile and isOnline.
     */
    @JvmName("putUserProfile") fun setUserProfile(v: UserProfile?) { userProfile = v }
    @JvmName("putOnline") fun setOnline(v: Boolean) { isOnline = v }

    class Settings {
        val systemName: String = "井讯通"
        val baseUrl: String = "${AppConfig.instance.protocol}${AppConfig.instance.host}:8028"
        val reportUrl: String = "${AppConfig.instance.protocol}${AppConfig.instance.host}:8031/acti"
        val drillingUrl: String = "${AppConfig.instance.protocol}${AppConfig.instance.host}:8088"
        val znaqUrl: String = "${AppConfig.instance.protocol}${AppConfig.instance.host}"
        val emailDomain: String = "company.example"
        val baseServerUrl: String = "${AppConfig.instance.protocol}${AppConfig.instance.host}:8031"
        val rongCloudSwitch: String = "no"
        val yzkAesKey: String = "AES_KEY_PLACEHOLDER"
    }
}
