package app.im.task

import android.app.Application
import app.database.MessageDBManager
import app.im.handler.ChatMessageHandler
import com.obrorio.well_message.bean.FIleBroBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** History and revoke as XMPPService starts them, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageTasksTest : SignedInTaskTest() {
    /**
     * Alice's bare JID, which also serves as the owner key in the store.
     */
    private val me = "alice@xmpp.example"
    private lateinit var client: o.a.a.b

    @Before
    fun alice() {
        client = signIn()
    }

    @Test
    fun historyPageBringsArchivedMessagesIntoTheStore() {
        // as XMPPService.loadHistory(jid, endDate, buddyId, lastMessageId, pageSize, type, call) starts it
        OfflineHistoryTask(client).queryArchive("bob@xmpp.example", 0, 20, null, "2099-01-01 00:00:00.000", 2, "chat", Long.MAX_VALUE, page)
        // The archive with Bob must include the seeded "Hello Alice" message.
        val messages = answer()["Data"].asJsonArray
        assertTrue(messages.any { it.asJsonObject["body"].asString == "Hello Alice" })
        // The page answer alone is not enough: the archived message with server id seed-1 must
        // also be in Alice's store, where -1 means not found.
        assertNotEquals(-1L, MessageDBManager.getMessageIdByServerId("seed-1", me))
    }

    @Test
    fun historyPageWithNothingOnEitherSideAnswersAnEmptyList() {
        OfflineHistoryTask(client).queryArchive("carol@xmpp.example", 0, 20, null, "2099-01-01 00:00:00.000", 3, "chat", Long.MAX_VALUE, page)
        // With no archived messages either way, Data must still be present as an empty array.
        assertEquals(0, answer()["Data"].asJsonArray.size())
    }

    @Test
    fun typingFromSomeoneNotInTheStoreIsLeftAlone() {
        // A chat message from dave, who is not in the store, carrying only a composing element.
        val typing = o.a.b.a.a0.d.b.L().apply {
            H(o.a.b.a.i_2.f("dave@xmpp.example/android")); J(o.a.b.a.i_2.f(me)); K(o.a.b.a.a0.d.e_2.chat)
            i(o.a.b.a.z.d_2.b("composing", null, o.a.b.a.a0.c.q.g.a.XMLNS))
        }
        // There is no assertion: the test passes as long as the handler does not throw for a
        // sender it cannot find.
        ChatMessageHandler().k0(client.i(), null, typing)
    }

    @Test
    fun revokedMessageIsMarkedOnBothSides() {
        // both clients take messages through the app's handler, as JaxmppConnector registers it
        val bob = login("bob", "bob-pw")
        bob.v(o.a.b.a.a0.d.c_2.L())
        // Both clients get the same module and a ChatMessageHandler, so each one stores what it
        // receives under its own owner.
        for (c in listOf(client, bob)) {
            c.g().e(o.a.b.a.a0.c.q.e_2())
            c.e().a(o.a.b.a.a0.c.q.e_2.d_2.a::class.java, ChatMessageHandler())
        }
        val sent = o.a.b.a.a0.d.b.L().apply {
            J(o.a.b.a.i_2.f("bob@xmpp.example"))
            K(o.a.b.a.a0.d.e_2.chat)
            I("m-1")
            P("oops")
        }
        client.v(sent)
        await { server.archived(me).firstOrNull { it.attr("id") == "m-1" } }
        await { MessageDBManager.getMessageIdByServerId("m-1", "bob@xmpp.example").takeIf { it != -1L } }
        // Alice's copy is inserted directly to get the local id that RevokeMessageTask takes.
        val localId = MessageDBManager.insertSendMessage(System.currentTimeMillis(), me, sent, 1, "oops")
        RevokeMessageTask(client).run {
            // prepareRequest has to come before execute. It takes the local id as a string, plus
            // the peer's JID.
            prepareRequest(localId.toString(), "bob@xmpp.example", page)
            execute()
        }
        assertEquals(0, answer()["Code"].asInt)
        // After the revoke, the archived m-1 carries the revoke namespace instead of a plain
        // message.
        assertEquals("sddz:revoke-message", server.archived(me).first { it.attr("id") == "m-1" }.ns())
        // the server's notice body replaces "oops" in Alice's and Bob's stores
        for (owner in listOf(me, "bob@xmpp.example"))
            await { MessageDBManager.getMessageBean(MessageDBManager.getMessageIdByServerId("m-1", owner))?.body?.takeIf { it != "oops" } }
    }

    @Test
    fun revokingAnUnknownMessageGivesThePage400() {
        RevokeMessageTask(client).run {
            // Local id 999 has no stored message, so the page gets Code 400.
            prepareRequest("999", "bob@xmpp.example", page)
            execute()
        }
        assertEquals(400, answer()["Code"].asInt)
    }

    @Test
    fun myFilesAreAllOfThemOrThoseReceivedOrThoseSent() {
        fun message(from: String, to: String, body: String) = o.a.b.a.a0.d.b.L().apply {
            H(o.a.b.a.i_2.f(from)); J(o.a.b.a.i_2.f(to)); K(o.a.b.a.a0.d.e_2.chat); I(o.a.b.a.o_2.a()); P(body)
        }
        // All three messages are inserted with Alice as owner. The second is from Alice, and the
        // asserts below expect it to count as sent, while the other two count as received.
        MessageDBManager.insertReceivedMessage(me, message("bob@xmpp.example/android", me, """<file name="photo.png" size="5"/>"""))
        MessageDBManager.insertReceivedMessage(me, message(me, "bob@xmpp.example", """<file name="report.pdf" size="9"/>"""))
        // A body without a file element must not appear in any of the three lists.
        MessageDBManager.insertReceivedMessage(me, message("bob@xmpp.example/android", me, "no file"))
        // The same request bean, with messageId -1 and page size 20, is reused for all three
        // tasks.
        val firstPage = FIleBroBean().apply { messageId = -1; pageSize = 20 }
        fun names() = answer()["Data"].asJsonArray.map { Regex("name=\"([^\"]+)").find(it.asJsonObject["body"].asString)!!.groupValues[1] }.toSet()
        RequestMyFileAllTask(page, firstPage).run()
        assertEquals(setOf("photo.png", "report.pdf"), names())
        RequestMyFileReceiveTask(page, firstPage).run()
        assertEquals(setOf("photo.png"), names())
        RequestMyFileSendTask(page, firstPage).run()
        assertEquals(setOf("report.pdf"), names())
    }
}
