package app.im.task

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import app.util.AppConfig
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.FileBean
import standin.http.HttpStandIn
import java.io.File
import java.nio.file.Files

/** Password and profile changes as XMPPService starts them, signed in as Alice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountTasksTest : SignedInTaskTest() {
    /**
     * Alice's logged-in client, replaced by signIn before each test.
     */
    private lateinit var client: o.a.a.b

    @Before
    fun alice() {
        client = signIn()
    }

    @Test
    fun newPasswordLogsInAndTheOldOneDoesNot() {
        ChangePasswordTask(client, client.i().f(), "alice-new", page).run()
        // Code 0 is the page's success answer.
        assertEquals(0, answer()["Code"].asInt)
        // A fresh login with the new password must succeed.
        login("alice", "alice-new").B(true)
        // The old password must now make login throw.
        assertThrows(o.a.b.a.x.a::class.java) { login("alice", "alice-pw") }
    }

    @Test
    fun profileChangeReachesTheServerAndComesBack() {
        val me = UserProfileHolder.userProfile!!.apply { name = "Alice B" }
        ChangeUserTask(client).submitWithCheck(me, false, page)
        assertEquals("Alice B", answer()["Data"].asJsonObject["name"].asString)
        assertEquals("Alice B", server.data.userById("1")!!["name"])
    }

    @Test
    fun refusedProfileGivesThePage500() {
        // Copies the mobile number of another user (id 2) onto Alice's profile. The server refuses
        // the change, and the page is answered with Code 500.
        val me = UserProfileHolder.userProfile!!.apply { mobile = server.data.userById("2")!!["mobile"] }
        ChangeUserTask(client).submitWithCheck(me, true, page)
        assertEquals(500, answer()["Code"].asInt)
    }

    @Test
    fun avatarIsUploadedBeforeTheProfileGoesOut() {
        val http = HttpStandIn()
        AppConfig.host = "127.0.0.1:${http.start(0, Files.createTempDirectory("http").toFile())}/s"
        try {
            val photo = File.createTempFile("face", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            val me = UserProfileHolder.userProfile!!.apply { avatar = FileBean().apply { path = photo.path; name = photo.name } }
            ChangeUserTask(client).submitWithCheck(me, false, page)
            assertEquals(0, answer()["Code"].asInt)
            // ChangeUserTask fills in the avatar's id once the upload is done, so a null id here
            // means the photo never went up.
            val id = me.avatar!!.id!!
            assertArrayEquals(byteArrayOf(1, 2, 3), http.readFile(id))
            // The profile sent afterwards must carry the uploaded id, which shows the upload came
            // first.
            assertTrue(server.data.userById("1")!!["avatar"]!!.contains(id))
        } finally {
            http.stop()
        }
    }
}
