/*
 * Receives a result code and a UserProfile, which may be null.
 */
package app.im.task

import com.obrorio.well_message.bean.UserProfile

interface UserProfileCallback {
    fun onProfileResult(code: Int, profile: UserProfile?)
}
