/*
 * Messaging scenarios for a logged-in XMPPService on a DroppingXmppServer, with Bob on a second
 * client from ServiceTestBase. They cover chat stored and delivered, a dropped text failing after
 * 10 s, and TimeoutManager restarting its clock when rescheduled. They also cover room messages,
 * presence batched by platform, data-notify in both directions, a stream conflict logging Alice
 * out, and read marks. A MessageProgressChangedEvent with finished 1 is read as success and
 * finished 0 as failure.
 */
package com.obrorio.well_message.im.service

import android.os.Looper
import app.database.MessageDBManager
import app.im.task.NotifyDataTask
import app.presence.PresenceBatcher
import app.presence.PresenceCache
import app.presence.TimeoutManager
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.MessageTableInfo
import com.obrorio.well_message.bean.NotifyDataBean
import com.obrorio.well_message.event.DataNotifyEvent
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.PushPresenceEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.event.SDOnlineEvent
import com.smallbuer.jsbridge.core.CallBackFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.xmpp.DroppingXmppServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XMPPServiceMessagingTest : ServiceTestBase() {
    override val server = DroppingXmppServer()
    private val answers = CopyOnWriteArrayList<String>()
    /**
     * The page callback given to each send; it records every answer the service returns.
     */
    private val page = CallBackFunction { answers.add(it) }
    /**
     * Returns the first progress event carrying this finished value, waiting up to 20 s.
     */
    private fun progress(finished: Long) =
        await { events.filterIsInstance<MessageProgressChangedEvent>().firstOrNull { it.finished == finished } }

    @Test
    fun textIsStoredOnBothSidesAndMarkedDelivered() {
        val service = loginAlice()
        val peer = bob()
        // The same id, 2, comes back on the message Bob sends and keys Bob in the presence map
        // below.
        service.sendChatMessage(-1, 2, "hello bob", "chat", page)
        // The message_id of the finished-1 event locates the stored row, whose body must be the
        // sent text.
        val sent = MessageDBManager.getMessageBean(progress(1).message_id!!)!!
        assertEquals("hello bob", sent.body)
        await { bobGot.firstOrNull { it.M() == "hello bob" } }

        peer.sendAlice("reply-1", "hi alice")
        // The received event carries id 2 for Bob; getMessageIdByServerId gives -1 when no row has
        // the server id "reply-1", so the row must exist.
        assertEquals(2, await { events.filterIsInstance<SDMessageReceivedEvent>().firstOrNull() }.id)
        assertTrue(MessageDBManager.getMessageIdByServerId("reply-1", "alice@xmpp.example") != -1L)
    }

    @Test
    fun aTextTheServerDropsFailsAfterTenSeconds() {
        val service = loginAlice()
        server.dropBody = "lost"
        service.sendChatMessage(-1, 2, "lost", "chat", page)
        // The page is still answered, and the next line shows that no progress event has been
        // posted yet.
        await { answers.firstOrNull() }
        assertTrue(events.none { it is MessageProgressChangedEvent })
        // Ten seconds of looper time fire the send timeout, after which a finished-0 event names
        // the stored message.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        assertEquals("lost", MessageDBManager.getMessageBean(progress(0).message_id!!)!!.body)
    }

    @Test
    fun aTimeoutScheduledAgainRunsFromTheLastSchedule() {
        // 7 is an arbitrary id with no stored message. Trace: scheduled at 0 s and again at 5 s,
        // no event at 10 s when the first schedule would have fired, then the event comes by 15 s,
        // ten seconds after the reschedule.
        TimeoutManager.scheduleTimeout(7L)
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        TimeoutManager.scheduleTimeout(7L) // as a resend schedules it
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertTrue(events.none { it is MessageProgressChangedEvent })
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertEquals(7L, progress(0).message_id)
    }

    @Test
    fun roomMessageReachesTheOtherMemberAndItsEchoMarksItSent() {
        val service = loginAlice()
        val peer = bob()
        peer.f(o.a.b.a.a0.c.v.c_2::class.java).N0("team", "muc.im.example", "bob@xmpp.example")
        // Two occupants means that both Bob and the service are in the room.
        await { server.occupants("team@muc.im.example").takeIf { it.size == 2 } }
        // The service joins the room itself after login; the message goes out once its room state is joined.
        await { service.connectedSession?.f(o.a.b.a.a0.c.v.c_2::class.java)?.L0(o.a.b.a.d_2.a("team@muc.im.example"))?.takeIf { it.f() == o.a.b.a.a0.c.v.e_2.a.joined } }
        service.sendChatMessage(-1, 1, "hello team", "groupchat", page)
        // Bob gets the room message through the room listener that bob() registers.
        await { bobGot.firstOrNull { it.M() == "hello team" } }
        assertEquals("hello team", MessageDBManager.getMessageBean(progress(1).message_id!!)!!.body)
    }

    @Test
    fun contactPresenceIsBatchedWithItsPlatform() {
        loginAlice()
        // Bob signs in with the resource "ios-phone", and his presence is expected under the key
        // "ios" for id 2.
        bob("ios-phone")
        await { PresenceCache.getPresenceMap()[2]?.get("ios") }
        PresenceBatcher.scheduleFlush() // as APP does while an activity is in front
        // Five seconds of looper time let the scheduled flush post a PushPresenceEvent.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        val map = await { events.filterIsInstance<PushPresenceEvent>().firstOrNull { it.map[2] != null } }.map
        assertTrue(map[2]!!["ios"]!!.is_online)
    }

    @Test
    fun dataNotifyGoesOutAndAPushPostsItsItems() {
        val service = loginAlice()
        service.sendNotifications(listOf(NotifyDataBean("meeting", "corp", "at 10")))
        await { server.received.firstOrNull { it.child("query", "sddz:data-notify")?.child("item")?.attr("key") == "meeting" } }
        // Each array holds key, the second field, and content, in the order NotifyDataBean takes
        // them.
        server.pushDataNotify("alice@xmpp.example", listOf(arrayOf("notice", "corp", "new rules")))
        val item = await { events.filterIsInstance<DataNotifyEvent>().firstOrNull() }.list!!.single()
        assertEquals("notice", item.key)
        assertEquals("new rules", item.content)
        // Bob's app sends notifications twice while Alice is online: each one reaches her
        val peer = bob()
        for (text in listOf("first", "second")) NotifyDataTask(peer, listOf(NotifyDataBean("notice", "corp", text))).run()
        // The two runs each carry one item and must arrive as separate events, in order after the
        // pushed one.
        await { events.filterIsInstance<DataNotifyEvent>().map { it.list!!.single().content }.takeIf { it == listOf("new rules", "first", "second") } }
    }

    @Test
    fun conflictLogsTheUserOut() {
        loginAlice()
        // A conflict stream error sent to Alice's session must bring an offline event and clear
        // the profile.
        server.sendStreamError("alice@xmpp.example", "conflict")
        await { events.filterIsInstance<SDOnlineEvent>().firstOrNull { !it.isOnline } }
        assertNull(UserProfileHolder.getUserProfile())
    }

    @Test
    fun readMarkIsSentAndStored() {
        val service = loginAlice()
        val peer = bob()
        peer.sendAlice("to-read", "read me")
        // Polls until the incoming message has a stored row, since -1 means there is none.
        val id = await { MessageDBManager.getMessageIdByServerId("to-read", "alice@xmpp.example").takeIf { it != -1L } }
        service.markMessagesRead(listOf(MessageTableInfo(id, "bob@xmpp.example", "alice@xmpp.example", null, "to-read")))
        await { MessageDBManager.getMessageBean(id)!!.read_count.takeIf { it == 1 } }
        // The read mark sent to the server carries the server id "to-read", while the stored
        // read_count is found by the local id.
        assertTrue(server.received.any { it.child("query", "sddz:read-message")?.child("item")?.attr("id") == "to-read" })
    }
}
