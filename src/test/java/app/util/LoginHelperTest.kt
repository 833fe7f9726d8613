/*
 * Runs LoginHelper.login with no server involved. The store is opened and filled through
 * importBasicsData with one user and her corp link. A profile with a password is saved, then the
 * holder is cleared, so only stored data can answer the login.
 */
package app.util

import android.app.Application
import app.database.DatabaseManager
import app.database.UserStore
import com.obrorio.well_message.bean.BasicsTableBean
import com.obrorio.well_message.bean.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginHelperTest {
    /**
     * Wraps a single row as a BasicsTableBean for the named table, the shape importBasicsData
     * takes.
     */
    private fun table(name: String, row: Map<String, Any?>) = BasicsTableBean().apply { tableName = name; dataList = listOf(row) }

    @Test
    fun offlineLoginChecksTheStoredPassword() {
        AppContext.setApplication(RuntimeEnvironment.getApplication())
        UserStore.clearCache()
        DatabaseManager.openAndMigrateOldData()
        DatabaseManager.importBasicsData(listOf(
            table("app_user", mapOf("id" to "1", "name" to "Alice", "account" to "alice", "jid" to "alice@im.example", "is_deleted" to "0")),
            table("app_corp_user", mapOf("id" to "100", "user_id" to "1", "corp_id" to "10", "is_primary" to "1", "is_deleted" to "0")),
        ))
        UserStore.saveProfile(UserProfile(id = 1, account = "alice", jid = "alice@im.example", password = "pw"))
        // The saved profile has no name, so the final check shows that a successful login fills
        // the holder with the name from the app_user row.
        UserProfileHolder.clearUserProfile()

        // A wrong password for a known account gives 401, an unknown account gives -8, and the
        // right password gives 0.
        assertEquals(401, LoginHelper.login("alice", "wrong"))
        assertEquals(-8, LoginHelper.login("nobody", "pw"))
        assertEquals(0, LoginHelper.login("alice", "pw"))
        assertEquals("Alice", UserProfileHolder.userProfile?.name)
    }
}
