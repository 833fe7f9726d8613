/*
 * Looks up the account in UserStore. A matching password stores the user in UserProfileHolder and
 * returns 0, a wrong password returns 401, and an unknown account returns -8.
 */
package app.util

import app.database.UserStore

object LoginHelper {
    // 登录
    fun login(account: String, pwd: String): Int {
        val user = UserStore.findUserByLogin(account)
        return if (user != null) {
            if (pwd == user.password) {
                UserProfileHolder.userProfile = user
                0
            } else {
                401
            }
        } else {
            -8
        }
    }
}
