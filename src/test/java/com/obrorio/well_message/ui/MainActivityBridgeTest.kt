/*
 * Opens MainActivity on an XMPP service bound in by the test and talks to its web page only
 * through the JS bridge. Page calls go in through the web view's dispatch. Every script the bridge
 * evaluates into the page is caught, unwrapped and kept in toPage. call() waits there for the
 * response carrying its callbackId, and pageEvent() waits for a dispatchEvent push of a given
 * name. openMain must run first, since web, call and the After step all read main.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.database.MessageDBManager
import app.database.RoomDao
import app.presence.IqRequests
import app.util.UpdateTask
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.UserProfile
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obrorio.well_message.R
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.im.service.ServiceTestBase
import com.obrorio.well_message.im.service.XMPPService
import com.obrorio.well_message.widget.X5
import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.smallbuer.jsbridge.core.BridgeTiny
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import standin.xmpp.DroppingXmppServer
import java.io.File
import java.time.Duration

/** MainActivity as LaunchActivity opens it (no stored user), and page calls sent as the page sends them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest : ServiceTestBase() {
    /**
     * This is the server the base class runs for these tests. One test sets its refuseNs, so IQs
     * in that namespace get a service-unavailable error.
     */
    override val server = DroppingXmppServer()
    /**
     * Only openMain sets this, and close() reads it, so every test must open MainActivity first.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Holds the service only when openMain built it itself. When loginAlice's service is passed
     * in, this stays null and that service is not destroyed here.
     */
    private var ownService: ServiceController<XMPPService>? = null
    /**
     * Looked up again on each read, so it always follows the current MainActivity instance.
     */
    private val web: X5 get() = main.get().findViewById(R.id.webView)

    @After
    fun close() {
        // The activity goes through pause, stop and destroy while the service it is bound to still
        // exists; the service built by openMain goes last.
        main.pause().stop().destroy()
        ownService?.destroy()
    }

    /** MainActivity bound to [service]: by default one just created, as when LaunchActivity had no user to log in. */
    private fun openMain(service: XMPPService = Robolectric.buildService(XMPPService::class.java).create().also { ownService = it }.get(), intent: Intent? = null) {
        val app = RuntimeEnvironment.getApplication()
        // MainActivity's bindService for XMPPService receives this service's binder, so the
        // activity and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, XMPPService::class.java), service.onBind(Intent()))
        // The intent is null except in the share test, which passes the ACTION_SEND that
        // MainActivity launches with.
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Runs the tasks that setup left posted on the main looper before any test step reads the
        // page.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every bridge message sent into the page, parsed, in arrival order. The list is never cleared
     * within a test, so call() uses its size for callback ids, and each lookup scans it from the
     * start.
     */
    private val toPage = mutableListOf<JsonObject>()
    /**
     * Compared by identity, not equality. A script is recorded only once while the looper idles,
     * yet a later evaluation with identical text is still recorded.
     */
    private var lastJs: String? = null

    /** Runs the main looper task by task, keeping each message the bridge evaluated into the page, until [found] gives a value. */
    private fun <T> onPage(found: () -> T?): T {
        val looper = shadowOf(Looper.getMainLooper())
        // A 30 s deadline: past it the loop throws, so a missing answer fails the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // lastEvaluatedJavascript holds only the latest script, so tasks run one at a time to
            // read each message before the next can overwrite it. When the looper is idle, a 10 ms
            // sleep gives background threads time to post work.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            // Only scripts that call the bridge's receive function are messages; any other script
            // is passed over.
            if (js !== lastJs && js != null && js.startsWith(BridgeTiny.RECEIVE_FUNCTION)) {
                // The argument is a JSON string literal that holds the message, so it is parsed
                // twice. A script ending in ("{\"responseId\":\"cb_0_login\"}"); yields the string
                // {"responseId":"cb_0_login"} and then that object.
                val arg = js.removePrefix(BridgeTiny.RECEIVE_FUNCTION + "(").removeSuffix(");")
                toPage.add(JsonParser.parseString(JsonParser.parseString(arg).asString).asJsonObject)
            }
            lastJs = js
            // found is checked after every step, so a value already present returns before any
            // further task runs.
            found()?.let { return it }
        }
        throw AssertionError("nothing came to the page; it got $toPage; events: $events")
    }

    /** Sends a page call as the page does, runs [meanwhile] and returns the answer its callback receives. */
    private fun call(handler: String, data: String, meanwhile: () -> Unit = {}): JsonObject {
        // Each call waits for its own answer, so toPage has grown before the next call and a
        // repeated handler still gets a fresh id. For example, two login calls give cb_0_login and
        // then cb_1_login or higher.
        val id = "cb_" + toPage.size + "_" + handler
        // data is spliced in as raw JSON text, which is why callers pass "\"\"" for an empty
        // string argument.
        web.dispatch("""{"handlerName":"$handler","data":$data,"callbackId":"$id"}""")
        // Runs after the dispatch and before the wait, so a screen the call starts, such as a
        // picker, can be answered in between.
        meanwhile()
        val message = onPage { toPage.firstOrNull { it.get("responseId")?.asString == id } }
        // responseData is itself a JSON string and needs a second parse.
        return JsonParser.parseString(message.get("responseData").asString).asJsonObject
    }

    /** The data of the first page event [name] that [match] accepts. */
    private fun pageEvent(name: String, match: (JsonObject) -> Boolean = { true }): JsonObject = onPage {
        // A dispatchEvent message nests twice. Its data string holds an event name and a second
        // data string, and that second string is the payload both match and the result parse.
        toPage.filter { it.get("handlerName")?.asString == "dispatchEvent" }
            .map { JsonParser.parseString(it.get("data").asString).asJsonObject }
            .firstOrNull { it.get("event").asString == name && match(JsonParser.parseString(it.get("data").asString).asJsonObject) }
    }.let { JsonParser.parseString(it.get("data").asString).asJsonObject }

    /** alice as a login saved her, then MainActivity logs in with that profile and loads the page. */
    private fun openMainAsAlice() {
        // These are the jid and password that the page login test accepts, so the stored profile
        // can log in.
        UserProfileHolder.userProfile = UserProfile(id = 1, jid = "alice@xmpp.example", password = "alice-pw")
        openMain()
        // The page loads once the login's data sync has answered MainActivity's callback.
        onPage { shadowOf(web).lastLoadedUrl }
    }

    @Test
    fun pageLoadsAndNetworkStatusAnswersIt() {
        openMain()
        // With no stored user, the page loads at once from the dist index, with no route appended.
        assertEquals(UpdateTask.getDistIndexUrl(), shadowOf(web).lastLoadedUrl)
        // The argument is an empty JSON string, and the answer uses the Code and Message fields
        // that the other answers share.
        val status = call("get-network-status", "\"\"")
        assertEquals(0, status.get("Code").asInt)
        assertEquals("成功", status.get("Message").asString)
    }

    @Test
    fun pageLoginAnswersAWrongThenARightPassword() {
        openMain()
        val wrong = call("login", """{"username":"alice@xmpp.example","password":"nope"}""")
        // A wrong password is answered with Code 401 rather than left unanswered, so the second
        // login can follow in the same session.
        assertEquals(401, wrong.get("Code").asInt)
        assertEquals("用户名或密码错误", wrong.get("Message").asString)
        val right = call("login", """{"username":"alice@xmpp.example","password":"alice-pw"}""")
        assertEquals(0, right.get("Code").asInt)
        // A successful page login also stores the profile in UserProfileHolder.
        assertEquals("alice@xmpp.example", UserProfileHolder.getUserProfile()!!.jid)
        assertTrue(right.get("Data").toString().contains("alice@xmpp.example"))
    }

    @Test
    fun pageLoginIsAnsweredWhenTheServerRefusesRecentContacts() {
        // Set before MainActivity opens, so every recent-contacts IQ in this login is refused.
        server.refuseNs = "sddz:recent-contacts"
        openMain()
        // The call returning at all is the main check, since onPage throws after 30 s without an
        // answer. The answer must also not report the user as online.
        val answer = call("login", """{"username":"alice@xmpp.example","password":"alice-pw"}""")
        assertFalse(answer.toString().contains("\"isOnline\":true"))
    }

    @Test
    fun pageRegistersANewAccountThatLogsInAndIsRefusedTwice() {
        openMain()
        // The same account text is reused, so the second register hits an account that is already
        // taken.
        val erin = """{"account":"erin","password":"erin-pw","name":"Erin","email":"erin@mail.example","mobile":"139"}"""
        assertEquals(0, call("register", erin).get("Code").asInt)
        assertEquals(0, call("login", """{"username":"erin@xmpp.example","password":"erin-pw"}""").get("Code").asInt)
        val again = call("register", erin)
        // A second register of the same account is refused with Code 400.
        assertEquals(400, again.get("Code").asInt)
        assertEquals("账号已被注册", again.get("Message").asString)
    }

    @Test
    fun storedProfileLogsInAndThePageGetsCorpUsers() {
        openMainAsAlice()
        val users = call("get-corp-users", """{"corpId":1}""").get("Data").asJsonArray
        // Compared as a set, so the order of the users is not checked.
        assertEquals(setOf("Alice", "Bob"), users.map { it.asJsonObject.get("name").asString }.toSet())
    }

    @Test
    fun pageSendsReceivesAndLoadsAConversation() {
        openMainLoggedIn()
        // buddy_id 2 is the conversation with Bob; the event below reports the same id.
        val sent = call("send-message", """{"buddy_id":2,"type":"chat","message":"hi bob"}""")
        assertEquals(0, sent.get("Code").asInt)
        val peer = bob()
        // Polls until Bob's received list holds the message; the value it returns is not used
        // here.
        await { bobGot.firstOrNull { it.M() == "hi bob" } }
        peer.sendAlice("reply-1", "hi alice")
        // Bob's reply reaches the page as a pushed event for conversation 2, not as the answer to
        // any call.
        val conversation = pageEvent("new-messages-received")
        assertEquals(2, conversation.get("id").asInt)
        // lastMessageId 0 reads from the start, so both the sent and the received message come
        // back.
        val page = call("get-newer-messages", """{"lastMessageId":0,"size":20,"id":2,"type":"chat"}""")
        assertTrue(page.get("Data").toString().contains("hi alice"))
        assertTrue(page.get("Data").toString().contains("hi bob"))
    }

    /** As LaunchActivity leaves it: the service logged in with alice's stored profile, then Main opens on it. */
    private fun openMainLoggedIn() {
        val service = loginAlice()
        // The profile's id is set to 1 before MainActivity opens; exitRoomTakesAliceOutOfTheRoom
        // looks for user_id 1 in the server's member rows.
        UserProfileHolder.userProfile!!.id = 1
        openMain(service)
        // Waits until the web view has loaded a URL, so later calls find the page in place.
        onPage { shadowOf(web).lastLoadedUrl }
    }

    /** Bob's client sends an IQ set with [query] to [to]. */
    private fun o.a.a.b.set(to: String, query: o.a.b.a.z.b) =
        u(o.a.b.a.a0.d.a.L().apply { J(o.a.b.a.i_2.f(to)); K(o.a.b.a.a0.d.e_2.set); i(query) }, null)

    private fun item(vararg attrs: Pair<String, String>) = o.a.b.a.z.d_2.a("item").apply { attrs.forEach { j(it.first, it.second) } }

    @Test
    fun setBuddyAnswersThePageAndTheLocalRowTakesTheFlags() {
        openMainLoggedIn()
        val answer = call("set-buddy", """{"buddy_id":2,"type":"chat","is_top":1,"tags":"team"}""")
        assertEquals("清除聊天记录成功", answer.get("Data").asString)
        // The updated local row is pushed to the page as an app-buddy-updated event holding
        // exactly one row.
        val row = pageEvent("app-buddy-updated").getAsJsonArray("msgs").single().asJsonObject
        assertEquals(2, row.get("id").asInt)
        assertEquals(1, row.get("is_top").asInt)
        // a second call in the same session is answered too, and its push brings the new flag
        call("set-buddy", """{"buddy_id":2,"type":"chat","is_top":0}""")
        // The match is needed because the first event, with is_top 1, is still in toPage; without
        // it, pageEvent would return that event at once.
        pageEvent("app-buddy-updated") { it.getAsJsonArray("msgs").single().asJsonObject.get("is_top").asInt == 0 }
    }

    @Test
    fun peerReadingAlicesMessageTellsHerPageItsCount() {
        openMainLoggedIn()
        call("send-message", """{"buddy_id":2,"type":"chat","message":"read me"}""")
        val peer = bob()
        // await hands back the message Bob got, and its D() value goes into the read IQ below.
        val got = await { bobGot.firstOrNull { it.M() == "read me" } }
        // Bob's app marks it read as markMessagesRead sends it
        peer.set(IqRequests.sessionManagerJid, IqRequests.buildQuery("sddz:read-message").apply { i(item("id" to got.D(), "jid" to "alice@xmpp.example")) })
        val counts = pageEvent("messages-read").getAsJsonObject("map")
        // The map is keyed by the local message id looked up from the server id. The key is a
        // string because JSON object keys are strings, and its count is 1.
        assertEquals(MessageDBManager.getMessageIdByServerId(got.D(), "alice@xmpp.example").toString(), counts.keySet().single())
        assertEquals(1, counts.entrySet().single().value.asInt)
    }

    @Test
    fun memberAddedToANewGroupGetsItsNextMessageWithoutLoggingInAgain() {
        openMainLoggedIn()
        val peer = bob()
        // Bob creates a group and adds Alice, as create-group does on his phone
        val room = peer.f(o.a.b.a.a0.c.v.c_2::class.java).N0("fresh", "muc.im.example", "bob@xmpp.example")
        // Waits until the server lists an occupant for the new room, so the member change goes to
        // a room that exists.
        await { server.occupants("fresh@muc.im.example").takeIf { it.isNotEmpty() } }
        peer.set("fresh@muc.im.example", o.a.b.a.z.b("query", null, "http://jabber.org/protocol/muc#admin").apply {
            i(item("jid" to "alice@xmpp.example", "affiliation" to "member"))
        })
        // Two occupants means a second one joined after the member change, before any message is
        // sent.
        await { server.occupants("fresh@muc.im.example").takeIf { it.size == 2 } }
        room.j(o.a.b.a.a0.d.b.L().apply { J(o.a.b.a.i_2.f("fresh@muc.im.example")); K(o.a.b.a.a0.d.e_2.groupchat); P("welcome alice") })
        // Read after the send; this local room id is what both the page event and the message
        // query use.
        val roomId = RoomDao.getRoomByJid("fresh@muc.im.example")!!.id
        // The match stops an event for some other conversation from being taken.
        pageEvent("new-messages-received") { it.get("id").asInt == roomId }
        // type groupchat with the room's id asks for that room's messages.
        val page = call("get-newer-messages", """{"lastMessageId":0,"size":20,"id":$roomId,"type":"groupchat"}""")
        assertTrue(page.get("Data").toString().contains("welcome alice"))
    }

    @Test
    fun aFileSharedToTheOpenAppReachesThePageAsFileBeans() {
        openMain()
        val shared = File(RuntimeEnvironment.getApplication().cacheDir, "report.txt").apply { writeText("quarterly") }
        // A share arriving while MainActivity runs comes through newIntent, not through a new
        // activity.
        main.newIntent(Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        // 200 ms of main looper time lets delayed tasks run before the wait for the event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val file = pageEvent("data-share").get("files").asJsonArray.single().asJsonObject
        assertEquals("report.txt", file.get("name").asString)
        // 9 is the byte length of the text quarterly written above.
        assertEquals(9, file.get("size").asInt)
    }

    @Test
    fun aLinkSharedToTheClosedAppReachesThePageOnceItHasLoaded() {
        openMain(intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/a"))
        // The web view client is called by hand with the loaded URL, and the share event is looked
        // for only after that.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals("https://news.example/a", pageEvent("data-share").get("content").asString)
    }

    /** The page's pick-files call, answered by the picker with [result]. */
    private fun pickFiles(result: Intent) = call("pick-files", "\"\"") {
        // Answers the screen the pick-files call started with RESULT_OK and the given result,
        // before call waits for the page answer.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    /**
     * A remote https Uri, which has no local file behind it.
     */
    private val notLocal = Uri.parse("https://files.example/report.pdf")

    @Test
    fun aPickedFileWithNoLocalCopyIsAnsweredWithoutAFile() {
        openMain()
        val answer = pickFiles(Intent().setData(notLocal))
        assertEquals(0, answer.get("Code").asInt)
        // The pick is still answered with Code 0, only without a Data field.
        assertFalse(answer.has("Data"))
    }

    @Test
    fun aPickOfSeveralSkipsTheFileWithNoLocalCopy() {
        openMain()
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "plan.txt").apply { writeText("plan") }
        // The remote Uri comes first and the local file second; the answer's Data is then a single
        // object for plan.txt.
        val clip = ClipData.newRawUri("files", notLocal).apply { addItem(ClipData.Item(Uri.fromFile(picked))) }
        val answer = pickFiles(Intent().apply { clipData = clip })
        assertEquals("plan.txt", answer.getAsJsonObject("Data").get("name").asString)
    }

    @Test
    fun dismissRoomDissolvesTheRoom() {
        openMainLoggedIn()
        assertEquals(0, call("dismiss-room", """{"roomJid":"team@muc.im.example"}""").get("Code").asInt)
        // Reads the server's app_room row back; its is_deleted becomes the string 1.
        assertEquals("1", server.data.row("app_room", "jid", "team@muc.im.example")!!["is_deleted"])
    }

    @Test
    fun exitRoomTakesAliceOutOfTheRoom() {
        openMainLoggedIn()
        assertEquals(0, call("exit-room", """{"roomJid":"team@muc.im.example"}""").get("Code").asInt)
        // Passes only when no live member row for user_id 1 remains, the id that openMainLoggedIn
        // set.
        assertTrue(server.data.table("app_room_member").none { it["user_id"] == "1" && it["is_deleted"] != "1" })
    }

    @Test
    fun stopRecordAnswersTheRecordingsPath() {
        openMain()
        // Set after MainActivity opened and with no login; the profile has only a username.
        UserProfileHolder.userProfile = UserProfile(username = "alice")
        assertTrue(call("start-record", "\"\"").get("Data").asBoolean)
        // 300 ms of looper time lets the recording run before it is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val path = call("stop-record", "\"\"").get("Data").asString
        assertTrue(path.endsWith(".amr") && File(path).exists())
    }

    @Test
    fun galleryAfterAnAvatarPhotoPicksAnyFileWithoutCrop() {
        openMain()
        // An open-camera call for avatar is made first and never answered; the gallery call below
        // must not take on its avatar handling.
        web.dispatch("""{"handlerName":"open-camera","data":"avatar","callbackId":"cb_camera"}""")
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("plain") }
        val answer = call("open-gallery", "\"\"") {
            val toPicker = shadowOf(main.get()).nextStartedActivityForResult
            // The picker accepts any type and has crop turned off, even though the last camera
            // call was for an avatar.
            assertEquals("*/*", toPicker.intent.type)
            assertFalse(toPicker.intent.getBooleanExtra(PictureSelectionModel.EXTRA_ENABLE_CROP, true))
            shadowOf(main.get()).receiveResult(toPicker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(listOf(LocalMedia(picked.path, null))))
        }
        val bean = answer.getAsJsonObject("Data")
        assertEquals("notes.txt", bean.get("name").asString)
        // The bean carries the message usage, not the avatar usage.
        assertEquals(FileBean.USAGE_MESSAGE, bean.get("usage").asString)
    }

    @Test
    fun saveFileAsKeepsATextFileAmongTheDocuments() {
        openMain()
        val note = File(RuntimeEnvironment.getApplication().cacheDir, "note.txt").apply { writeText("keep me") }
        val answer = call("save-file-as", """{"path":"${note.path}","name":"note.txt"}""")
        // save-file-as answers with path at the top level rather than under Data, and here the
        // path is the source file's own path.
        assertEquals(note.path, answer.get("path").asString)
        assertEquals("已保存至文档!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingFieldThrowsBeforeAnyAnswer() {
        openMain()
        // "password" is read with no check: the call throws and the page gets no answer.
        val msg = """{"handlerName":"login","data":{"username":"alice@xmpp.example"},"callbackId":"cb_1"}"""
        // dispatch runs the handler on the calling thread, so the exception reaches runCatching
        // here.
        assertTrue(runCatching { web.dispatch(msg) }.exceptionOrNull() is NullPointerException)
    }
}
