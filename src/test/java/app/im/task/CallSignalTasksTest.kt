package app.im.task

import android.app.Application
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Call signalling sent beside the call SDK, as PermissionTask starts it, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallSignalTasksTest : SignedInTaskTest() {
    private lateinit var client: o.a.a.b

    @Before
    fun alice() {
        client = signIn()
    }

    /**
     * Each recorded signal is indexed, with the namespace at 0 and the JSON payload at 2. await
     * keeps polling until a signal in ns appears.
     */
    private fun signal(ns: String) = await { server.signals().firstOrNull { it[0] == ns } }

    @Test
    fun inviteNamesCallerAndCallee() {
        InviteTask(client, "2", "Alice邀请你语音通话").run()
        val invite = JsonParser.parseString(signal("sddz:invite")[2]).asJsonObject
        assertEquals("alice@xmpp.example", invite["fromJid"].asString)
        assertEquals("bob@xmpp.example", invite["toJid"].asString)
    }

    @Test
    fun groupInviteLeavesOutTheCaller() {
        GroupInviteTask(client, "team@muc.im.example", arrayListOf("1", "2", "3"), "video").run()
        val invite = JsonParser.parseString(signal("sddz:group-invite")[2]).asJsonObject
        // Alice (id 1) is left out, and ids 2 and 3 come back in order as Bob, then Carol.
        assertEquals(listOf("bob@xmpp.example", "carol@xmpp.example"), invite["jids"].asJsonArray.map { it.asString })
    }
}
