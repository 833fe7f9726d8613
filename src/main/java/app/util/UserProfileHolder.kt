/*
 * Holds the current profile and a login flag in memory. isLoggedIn needs both the flag set and a
 * profile present, and clearUserProfile resets both. Room join times change only through
 * loadRoomJoinTimes, which replaces the map's contents with what Hawk holds.
 */
package app.util

import com.obrorio.well_message.bean.UserProfile
import com.orhanobut.hawk.Hawk

/**
 * The logged-in user's profile, whether the login is live, and the rooms' join times (kept in Hawk "room_join_time").
 */
object UserProfileHolder {
    /**
     * These JvmNames keep the property's accessors from clashing on the JVM with the explicit
     * getUserProfile and setUserProfile below.
     */
    @get:JvmName("userProfile")
    @set:JvmName("userProfile")
    var userProfile: UserProfile? = null
    private var enabled = false
    val roomJoinTimes: MutableMap<String, Long> = HashMap()

    val instance get() = this
    @JvmName("instance0")
    fun getInstance() = this

    fun getUserProfile(): UserProfile? = userProfile
    fun setUserProfile(profile: UserProfile?) {
        userProfile = profile
    }

    fun hasUserProfile() = userProfile != null

    fun clearUserProfile() {
        userProfile = null
        enabled = false
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isLoggedIn() = enabled && userProfile != null

    fun loadRoomJoinTimes() {
        roomJoinTimes.clear()
        Hawk.get<Map<String, Long>>("room_join_time")?.let { roomJoinTimes.putAll(it) }
    }
}
