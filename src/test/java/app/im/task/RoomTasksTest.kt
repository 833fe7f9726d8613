package app.im.task

import android.app.Application
import app.database.RoomDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The room tasks as XMPPService and the page start them, signed in as Alice (owner of team). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomTasksTest : SignedInTaskTest() {
    private val team = "team@muc.im.example"
    private lateinit var client: o.a.a.b

    @Before
    fun alice() {
        client = signIn()
    }

    /**
     * Looks up the room's id by JID, then looks for a member row for that user whose is_deleted is
     * not "1". All values compare as strings, and a room missing from app_room makes the !! throw.
     */
    private fun onServer(room: String, userId: Int): Boolean {
        val roomId = server.data.row("app_room", "jid", room)!!["id"]
        return server.data.table("app_room_member")
            .any { it["room_id"] == roomId && it["user_id"] == "$userId" && it["is_deleted"] != "1" }
    }

    /**
     * Checks the local store for an active member by room JID and user id.
     */
    private fun inStore(room: String, userId: Int) = RoomDao.isActiveMember(RoomDao.getRoomId(room), userId)

    private fun createRoom(): String {
        // With Alice as creator, the room ends up with three members: her and the two invited.
        CreateRoomTask(client).createRoom(page, listOf("bob@xmpp.example", "carol@xmpp.example"))
        assertEquals(0, answer()["Code"].asInt)
        // Takes the new room to be the last row of app_room, so this relies on rows being appended
        // in creation order.
        return server.data.table("app_room").last()["jid"]!!
    }

    @Test
    fun createdRoomWithTwoMembersIsOnTheServerAndInTheStore() {
        val room = createRoom()
        // Ids 1 to 3 are Alice, Bob and Carol, and all three must be members on both sides.
        for (id in 1..3) {
            assertTrue(onServer(room, id))
            assertTrue(inStore(room, id))
        }
    }

    @Test
    fun removedMemberIsGoneFromBoth() {
        val room = createRoom()
        // kickFromRoom prepares the request and retry sends it. The page answer comes only after
        // both.
        KickFromRoomTask(client).run {
            kickFromRoom(listOf("carol@xmpp.example"), room, page)
            retry()
        }
        assertEquals(0, answer()["Code"].asInt)
        assertFalse(onServer(room, 3))
        assertFalse(inStore(room, 3))
        // Bob (2) must stay, which shows that only the named member was removed.
        assertTrue(inStore(room, 2))
    }

    @Test
    fun dismissedRoomIsGoneFromBoth() {
        val room = createRoom()
        DismissRoomTask(client).run {
            dismissRoom(room, page)
            start()
        }
        assertEquals(0, answer()["Code"].asInt)
        // The room row stays on the server with is_deleted "1", and the local room gets isDelete
        // 1.
        assertEquals("1", server.data.row("app_room", "jid", room)!!["is_deleted"])
        assertEquals(1, RoomDao.getRoomByJid(room)!!.isDelete)
        // Once the room is dismissed, its members are no longer active in the local store.
        assertFalse(inStore(room, 2))
    }

    @Test
    fun addedMemberIsInBoth() {
        InviteJoinRoomTask(client).run {
            prepareInvite(listOf("carol@xmpp.example"), team, page)
            sendResult()
        }
        assertEquals(0, answer()["Code"].asInt)
        assertTrue(onServer(team, 3))
        assertTrue(inStore(team, 3))
    }

    @Test
    fun leftRoomNoLongerHoldsMe() {
        ExitRoomTask(client).run {
            exitRoom(team, page)
            start()
        }
        assertEquals(0, answer()["Code"].asInt)
        assertFalse(onServer(team, 1))
        assertFalse(inStore(team, 1))
    }

    @Test
    fun renamedRoomAnswersItsNewName() {
        RoomConfigTask(client).run {
            // The new name is set on the task before configureRoom sends it. Without it the answer
            // has no name field, as the next test checks.
            setRoomName("Sales team")
            configureRoom(team, page)
        }
        assertEquals("Sales team", answer()["Data"].asJsonObject["name"].asString)
        assertEquals("Sales team", server.data.row("app_room", "jid", team)!!["name"])
    }

    @Test
    fun configuredRoomWithoutANewNameAnswersNone() {
        RoomConfigTask(client).configureRoom(team, page)
        val answer = answer()
        assertEquals(0, answer["Code"].asInt)
        // Data is present but holds no name key when no new name was set.
        assertFalse(answer["Data"].asJsonObject.has("name"))
    }

    @Test
    fun serverRefusalGivesThePage400() {
        KickFromRoomTask(client).run {
            // This room JID has no row on the server, so the request is refused and the page gets
            // Code 400.
            kickFromRoom(listOf("bob@xmpp.example"), "nowhere@muc.im.example", page)
            retry()
        }
        assertEquals(400, answer()["Code"].asInt)
    }
}
