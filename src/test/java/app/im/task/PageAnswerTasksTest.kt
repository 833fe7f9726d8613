package app.im.task

import android.app.Application
import app.database.UserStore
import app.presence.PresenceCache
import com.google.gson.JsonParser
import com.obrorio.well_message.bean.SetBuddyBean
import com.obrorio.well_message.bean.UserPresenceBean
import common.AppGlobals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tasks that answer the page with data from the server, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PageAnswerTasksTest : SignedInTaskTest() {
    private lateinit var client: o.a.a.b

    @Before
    fun alice() {
        client = signIn()
    }

    @Test
    fun tokenComesBackAndIsKept() {
        RequestTokenTask(client, page).run()
        val token = answer()["Data"].asString
        assertTrue(token.isNotEmpty())
        // The same token must also be kept in AppGlobals.accessToken.
        assertEquals(token, AppGlobals.accessToken)
    }

    @Test
    fun solitaireSetIsTheOneGot() {
        CommitSolitaireTask(client, page, """{"title":"Lunch","names":["Alice"]}""").run()
        val stored = answer()["Data"].asString
        // The stored answer is a JSON string, and its id is used to fetch the same entry back. The
        // fetched Data must match it exactly.
        RequestSolitaireTask(client, page, JsonParser.parseString(stored).asJsonObject["id"].asString).run()
        assertEquals(stored, answer()["Data"].asString)
    }

    @Test
    fun buddyFlagReachesTheServer() {
        MarkTagTask(client, SetBuddyBean().apply { buddy_id = 3; type = "chat"; is_top = 1 }).run()
        val row = await { server.data.table("app_buddy").firstOrNull { it["owner_id"] == "1" && it["buddy_id"] == "3" } }
        assertEquals("1", row["is_top"])
    }

    @Test
    fun statusOfOnlineUsersComesBack() {
        // Presence for user 2 on android is put straight into PresenceCache, and user 3 gets none.
        PresenceCache.putPresence(2, hashMapOf("android" to UserPresenceBean(is_online = true)))
        UserStatusTask(client).query(page, listOf("2", "3"))
        val data = answer()["Data"].asJsonObject
        assertTrue(data["2"].asJsonObject["android"].asJsonObject["is_online"].asBoolean)
        // Users with no cached presence are left out of Data entirely.
        assertFalse(data.has("3"))
    }

    @Test
    fun userDataSyncBringsChangedUsers() {
        // A late update_time marks user 2's row as changed, so the sync has to bring the new name.
        server.data.userById("2")!!.apply { put("name", "Robert"); put("update_time", "2030-01-01 00:00:00.000") }
        SyncUserDataTask(client, page).run()
        assertEquals(0, answer()["Code"].asInt)
        // Clearing the cache makes getProfileById read what the sync wrote rather than an earlier
        // cached profile.
        UserStore.clearCache()
        assertEquals("Robert", UserStore.getProfileById(2)!!.name)
    }

    @Test
    fun userDataSyncWithoutAConnectionGivesThePage400() {
        // This client is built from an empty configuration and was never logged in.
        SyncUserDataTask(o.a.a.b(o.a.c.e_2()), page).run()
        assertEquals(400, answer()["Code"].asInt)
    }

    @Test
    fun aServerThatNeverAnswersGivesThePage408() {
        server.dropIqs = true
        SyncUserDataTask(client, page).run()
        // The client gives up on the IQ after its default 30 s.
        assertEquals(408, answer()["Code"].asInt)
    }
}
