/*
 * Exercises the database layer under Robolectric. Most tests first import a small set of basic
 * tables through openStore (two users, two corps, their corp memberships, one room and its member)
 * and then check lookups, storing and paging messages, history marks, delete and revoke commands,
 * the page SQL API and migration of an old database file. Before each test, AppContext is pointed
 * at the Robolectric application and the UserStore and RoomDao caches are cleared. The assertions
 * rely on the ids these rows fix: user 1 is the owner account, user 2 is the peer, and room 7 is
 * the team room.
 */
package app.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import app.util.AppContext
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.obrorio.well_message.bean.BasicsTableBean
import com.obrorio.well_message.bean.UserProfile
import o.a.b.a.a0.d.b
import o.a.b.a.a0.d.e_2
import o.a.b.a.h_2
import o.a.b.a.i_2
import o.a.b.a.l_2
import o.a.b.a.n_2
import o.a.b.a.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseJobsTest {
    private val me = "alice@im.example"
    private val bob = "bob@im.example"
    private val room = "team@muc.im.example"
    private lateinit var app: Application

    @Before
    fun open() {
        app = RuntimeEnvironment.getApplication()
        AppContext.setApplication(app)
        // UserStore and RoomDao are objects, so without these calls anything they cached in an
        // earlier test would outlive it.
        UserStore.clearCache()
        RoomDao.clearCache()
    }

    private fun openStore() {
        // The store is opened, and migrated if an old file exists, before the import; the imported
        // rows are what every later assertion refers to.
        DatabaseManager.openAndMigrateOldData()
        // Rows are column-to-string maps. User 2 has no mobile or email. The child corp's
        // code_path extends 0001 by one more 0001 and points to parent 10, which is what
        // listChildCorps is asked for later.
        DatabaseManager.importBasicsData(listOf(
            table("app_user", mapOf("id" to "1", "name" to "Alice", "account" to "alice", "jid" to me, "mobile" to "130", "email" to "a@x", "is_deleted" to "0"),
                mapOf("id" to "2", "name" to "Bob", "account" to "bob", "jid" to bob, "is_deleted" to "0")),
            table("app_corp", mapOf("id" to "10", "name" to "HQ", "code_path" to "0001", "is_deleted" to "0"),
                mapOf("id" to "11", "name" to "Dev", "code_path" to "00010001", "parent_id" to "10", "is_deleted" to "0")),
            table("app_corp_user", mapOf("id" to "100", "user_id" to "1", "corp_id" to "10", "is_primary" to "1", "is_deleted" to "0"),
                mapOf("id" to "101", "user_id" to "2", "corp_id" to "11", "is_primary" to "1", "is_deleted" to "0")),
            table("app_room", mapOf("id" to "7", "name" to "Team", "jid" to room, "is_deleted" to "0")),
            table("app_room_member", mapOf("id" to "70", "room_id" to "7", "user_id" to "1", "role" to "1", "is_deleted" to "0")),
        ))
    }

    /**
     * Each vararg row becomes one entry of dataList under the given table name.
     */
    private fun table(name: String, vararg rows: Map<String, Any?>) =
        BasicsTableBean().apply { tableName = name; dataList = rows.toList() }

    /**
     * Sender and recipient are passed as strings, so a resource such as "/phone" stays on the
     * sender; the tests then check that stored ids do not depend on it.
     */
    private fun message(id: String, from: String, to: String, type: e_2, body: String) = b.L().apply {
        I(id); H(i_2.f(from)); J(i_2.f(to)); K(type); P(body)
    }

    @Test
    fun oldDatabaseMigratesOnceAndIsRemovedAfter() {
        // The old database name that migration handles; this test creates the file itself.
        val file = app.getDatabasePath("jxt_2_db")
        file.parentFile!!.mkdirs()
        // A version 12 file: the pre-13 upgrade must not wipe it, and is_code is added to app_room
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("create table app_user (id integer primary key, name text, account text, jid text, password text, mobile text, email text, department text, modules text, auto_login integer, remember_me integer, create_user text, create_time text, update_user text, update_time text, avatar text, tel text, gender text, id_card text, username text, mobile_bak text, tel_bak text, email_bak text, user_project text, user_classroom text, user_major text, is_deleted integer)")
            old.execSQL("create table app_message (id integer primary key, server_id text, sender_id text, owner_id text, buddy_id text, send_time text, type text, buddy_type text, subject text, body text, create_time text, status text, update_time text, direction text, read_count text, is_deleted integer, isOfflineMsg integer, date_type text, msg text)")
            old.execSQL("create table app_room (id integer primary key, name text, jid text, subject text, avatar text, create_user text, create_time text, update_user text, update_time text, is_deleted integer)")
            old.execSQL("create table app_corp (id integer primary key, name text, corp_type text, corp_code text, code_path text, parent_id integer, description text, level integer, sort_order integer, create_user text, create_time text, update_user text, update_time text, is_deleted integer)")
            // There is one row per old table, and each is later read back through the new store's
            // API to show it was copied.
            old.execSQL("insert into app_user (id, name, jid, account, is_deleted) values (2, 'Bob', '$bob', 'bob', 0)")
            old.execSQL("insert into app_message (id, server_id, owner_id, buddy_id, body, type, is_deleted, isOfflineMsg) values (5, 's5', '$me', '$bob', 'hi', 'chat', 0, 0)")
            old.execSQL("insert into app_room (id, name, jid, is_deleted) values (7, 'Team', '$room', 0)")
            // sort_order 3 is checked after migration, so corp columns beyond the basic ones must
            // be carried over as well.
            old.execSQL("insert into app_corp (id, name, code_path, sort_order, is_deleted) values (10, 'HQ', '0001', 3, 0)")
            // The version is set inside use, so the file is closed with version 12 before
            // migration opens it.
            old.version = 12
        }

        // After this call, the old file must be gone and its user, room, message and corp rows
        // must be readable.
        DatabaseManager.openAndMigrateOldData()

        // A removed file marks the migration as done, which the second open below depends on.
        assertFalse(file.exists())
        assertEquals("Bob", UserStore.queryProfileByAccount("bob")?.name)
        assertEquals(room, RoomDao.getRoomById(7)?.jid)
        // Message 5 is found by its server id s5 for its owner.
        assertEquals(5L, MessageDBManager.getMessageIdByServerId("s5", me))
        DatabaseManager.rawQuery("select sort_order from app_corp where id=10", null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals(3, it.getInt(0))
        }
        // A second start finds no old file and keeps the rows
        DatabaseManager.openAndMigrateOldData()
        // The same id after a second open shows that it neither wiped nor re-imported the message.
        assertEquals(5L, MessageDBManager.getMessageIdByServerId("s5", me))
    }

    @Test
    fun importedBasicTablesAreFoundByTheLookups() {
        openStore()
        assertEquals("Alice", UserStore.getProfileById(1)?.name)
        // Account lookup is expected to accept user 1's mobile number "130" as well as the jid on
        // the next line.
        assertEquals(1L, UserStore.getProfileByAccount("130")?.id)
        assertEquals(1L, UserStore.getProfileByAccount(me)?.id)
        // A new avatar is seen through every cached key once the profile is evicted
        UserStore.updateAvatar(1, "{\"id\":\"av1\"}")
        // Evicting by the id string "1" must also drop the entry cached under the jid by the
        // lookup above; otherwise the old avatar would come back.
        UserStore.evictProfile("1")
        // The avatar column holds JSON, and the profile exposes its id field.
        assertEquals("av1", UserStore.getProfileByAccount(me)?.avatar?.id)
        // A null corp lists users of every corp; the names are sorted because the order is not
        // part of the contract.
        assertEquals(listOf("Alice", "Bob"), UserStore.listCorpUsers(null).map { it.name!! }.sorted())
        // Only the child corp matches code path 0001 under parent 10.
        assertEquals(listOf("Dev"), UserStore.listChildCorps("0001", 10).map { it.name })
        assertEquals(2, UserStore.findCorpUserByUserId(2)?.user_id)
        // Ids go in as strings and jids come out.
        assertEquals(listOf(bob), UserStore.listJidsByIds(mutableListOf("2")))
        assertEquals(7, RoomDao.getRoomByJid(room)?.id)
        assertEquals(7, RoomDao.getRoomId(room))
        assertEquals(room, RoomDao.getGroupInfo(room)?.jid)
        // All four accessors of this context return null, so the room queries below must work
        // without a live session.
        val context = object : h_2 {
            override fun a(): n_2? = null
            override fun b(): o.a.b.a.w.c_2? = null
            override fun c(): s? = null
            override fun d(): l_2? = null
        }
        // User 1 is a member of room 7 only through member row 70.
        assertEquals(listOf(room), RoomDao.getRoomsForUser(context, me).map { it.e().toString() })
        // The room found for user 1 and this jid is checked against the imported id 7.
        assertEquals(7L, RoomDao.getRoomForUser(context, me, room)?.d())
    }

    @Test
    fun receivedMessageIsStoredOnceAndListedAndPaged() {
        openStore()
        assertTrue(MessageDBManager.insertReceivedMessage(me, message("m1", "$bob/phone", me, e_2.chat, "hello")))
        // The same server id a second time is refused, so a message is stored once.
        assertFalse(MessageDBManager.insertReceivedMessage(me, message("m1", "$bob/phone", me, e_2.chat, "hello")))
        // saveMessage with a new id is also counted as unread incoming, which the count of 2 below
        // shows.
        assertTrue(MessageDBManager.saveMessage(me, message("m2", "$bob/phone", me, e_2.chat, "again")))

        // There is one conversation, keyed by the peer's user id 2, with two unread messages and
        // the newest body as its abstract.
        val chat = MessageDBManager.getConversationList(me).single()
        assertEquals(2, chat.id)
        assertEquals(2, chat.new_count)
        assertEquals("again", chat.abstract)

        // Marking m1 read lowers the unread count from 2 to 1.
        MessageDBManager.markMessageRead("m1", me)
        assertEquals(1, MessageDBManager.getSingleConversation(2, me, "chat")?.new_count)

        // With -1 as the first argument, paging starts from the newest message; the 1 after it
        // limits the page to one row.
        val newest = MessageDBManager.loadOlderMessages(-1, 1, 2, 1, "chat").single()
        assertEquals("again", newest.body)
        // The stored sender id is the peer's user id 2, even though the sender string carried
        // "/phone".
        assertEquals(2, newest.sender_id)
        // Passing the newest id returns only the older message, so that id itself is excluded.
        assertEquals(listOf("hello"), MessageDBManager.loadOlderMessages(newest.id, 10, 2, 1, "chat").map { it.body })
    }

    @Test
    fun messageIdsFollowTheMessagesOwnTimeNotTheOrderTheyAreStored() {
        openStore()
        MessageDBManager.saveMessage(me, message("live1", me, bob, e_2.chat, "sent"))
        MessageDBManager.insertReceivedMessage(me, message("live2", "$bob/phone", me, e_2.chat, "reply"))
        // The archive's message of 2024, stored after the live ones as load-history stores it
        val archived = message("arch", bob, me, e_2.chat, "from 2024").apply {
            // The delay stamp is the time this message's id must be derived from.
            i(o.a.b.a.z.d_2.a("delay").apply { j("stamp", "2024-03-04T10:00:00.000Z") })
        }
        // Stored after the live messages, as the last of the three.
        MessageDBManager.batchInsertMessages(listOf(MessageDBManager.buildMessageValues(me, archived, true)))

        val newestFirst = MessageDBManager.loadOlderMessages(-1, 10, 2, 1, "chat")
        // Results are in id order, and the archived message sorts as oldest even though it was
        // stored last.
        assertEquals(listOf("reply", "sent", "from 2024"), newestFirst.map { it.body })
        assertEquals(listOf("sent", "from 2024"), MessageDBManager.loadOlderMessages(newestFirst[0].id, 10, 2, 1, "chat").map { it.body })
        // The id divided by 1000 equals the stamp in epoch milliseconds, so an id is the message
        // time in milliseconds times 1000 plus a part below 1000.
        assertEquals(1709546400000L, newestFirst[2].id / 1000)
        // The conversation's abstract stays the live reply and is not replaced by the archived
        // message stored later.
        assertEquals("reply", MessageDBManager.getConversationList(me).single().abstract)
    }

    @Test
    fun historyMarksAreKeptOncePerConversation() {
        openStore()
        // Marks are written while user 1 is the logged-in profile.
        UserProfileHolder.userProfile = UserStore.getProfileById(1)
        val row = MessageDBManager.buildMessageValues(me, message("h1", bob, me, e_2.chat, "old"), true)
        // instance and the object itself are the same; the next call uses the object directly.
        MessageMarkDao.instance.insertMamMarks(mapOf("h1" to row))
        // A conversation that already has a mark keeps it
        MessageMarkDao.insertMamMarks(mapOf("h2" to MessageDBManager.buildMessageValues(me, message("h2", bob, me, e_2.chat, "new"), true)))
        // single() asserts that the second insert added no mark for conversation 2.
        val mark = MessageMarkDao.loadMarks(2, "chat").single()
        // The mark that is kept carries the id from h1's row, the first one written.
        assertEquals(row.getAsLong("id"), mark.id)
        assertEquals(bob, mark.buddy_id)
    }

    @Test
    fun deleteAndRevokeCommandsChangeTheStoredRows() {
        openStore()
        MessageDBManager.insertReceivedMessage(me, message("d1", bob, me, e_2.chat, "one"))
        MessageDBManager.insertReceivedMessage(me, message("r1", bob, me, e_2.chat, "two"))

        // d2 is not stored yet: its delete is kept and applied when it arrives
        val delete = message("cmd", bob, me, e_2.normal, "d1,d2")
        // true is returned even though d2 is not stored yet.
        assertTrue(MessageHandler.instance.dispatchMessage("sddz:delete-message", delete))
        assertEquals("cmd", delete.D())
        // Only "two" remains, because d1 was deleted.
        assertEquals(listOf("two"), MessageDBManager.loadOlderMessages(-1, 10, 2, 1, "chat").map { it.body })
        MessageDBManager.insertReceivedMessage(me, message("d2", bob, me, e_2.chat, "late"))
        // d2 arrives after its delete and never shows up in the list.
        assertEquals(listOf("two"), MessageDBManager.loadOlderMessages(-1, 10, 2, 1, "chat").map { it.body })

        // Revoke returns false here, yet r1's stored body is still replaced by the command's body.
        assertFalse(MessageHandler.dispatchMessage("sddz:revoke-message", message("r1", bob, me, e_2.normal, "revoked")))
        assertEquals("revoked", MessageDBManager.getMessageBean(MessageDBManager.getMessageIdByServerId("r1", me))?.body)
        // None of the ids stored: everything is kept for later, nothing throws
        assertTrue(MessageHandler.dispatchMessage("sddz:delete-message", message("cmd2", bob, me, e_2.normal, "x1")))
    }

    @Test
    fun pageSqlApiRunsParameterisedQueryAndTransaction() {
        openStore()
        // 0 means success; a second begin with the same name gives 404.
        assertEquals(0, SqlExecutor.beginTransaction("t1"))
        assertEquals(404, SqlExecutor.beginTransaction("t1"))
        // Parameters are named with @ and bound from the map; the last argument runs the insert
        // inside t1.
        val inserted = SqlExecutor.execute("INSERT INTO app_kv (k, v, user_id) VALUES (@k, @v, @u)", mapOf("k" to "theme", "v" to "dark", "u" to 1), "t1")
        // For an insert, data is the new row id, which is positive.
        assertTrue(inserted.data!! > 0)
        // A query without the transaction name gets 404 while t1 is open.
        assertEquals(404, SqlExecutor.query("select v from app_kv", "array", null, null).code)
        assertEquals(0, SqlExecutor.commitTransaction("t1"))

        // After the commit, the row is visible to a query with no transaction name.
        val rows = SqlExecutor.query("select v from app_kv where k=@k and user_id=@u", "array", mapOf("k" to "theme", "u" to 1), null)
        assertEquals(listOf(mapOf("v" to "dark")), rows.data)
        // Gson serialises the keys as Code, Message and Data in that order, with Message empty on
        // success.
        assertTrue(Gson().toJson(rows).startsWith("{\"Code\":0,\"Message\":\"\",\"Data\":"))
        // A query on an unknown table gives 405.
        assertEquals(405, SqlExecutor.query("select * from nowhere", "array", null, null).code)
    }

    @Test
    fun pageSqlApiKeepsSeparatorsLongNumbersAndRowIds() {
        openStore()
        val sql = "INSERT INTO app_kv (k, v, user_id) VALUES (@k, @v, @u)"
        val first = SqlExecutor.execute(sql, mapOf("k" to "a", "v" to "1", "u" to 1), null).data!!
        // For an insert, data is the row id, so the next insert's id is one higher.
        assertEquals(first + 1, SqlExecutor.execute(sql, mapOf("k" to "b", "v" to "2", "u" to 1), null).data)
        // For an update, data is the number of rows changed, here 1.
        assertEquals(1L, SqlExecutor.execute("UPDATE app_kv SET v=@v, user_id=@u WHERE k=@k", mapOf("v" to "3", "u" to 2, "k" to "a"), null).data)
        // Several @ names inside one in list bind separately; "x" matches nothing, so only row "a"
        // returns.
        val rows = SqlExecutor.query("select v from app_kv where k in (@a,@b) and user_id=@u", "array", mapOf("a" to "a", "b" to "x", "u" to 2), null)
        assertEquals(listOf(mapOf("v" to "3")), rows.data)
        // A 13-digit integer must come back as a Long and a decimal as a Double, with neither
        // truncated.
        val numbers = SqlExecutor.query("select 1700000000000 as t, 12345678.91 as f", "array", null, null)
        assertEquals(listOf(mapOf("t" to 1700000000000L, "f" to 12345678.91)), numbers.data)
    }

    @Test
    fun importGoesOnPastATableThisStoreLacks() {
        openStore()
        // app_notice is not a table of this store; the import must skip it and still import the
        // app_room row after it.
        DatabaseManager.importBasicsData(listOf(table("app_notice", mapOf("id" to "1")),
            table("app_room", mapOf("id" to "8", "name" to "Ops", "jid" to "ops@muc.im.example", "is_deleted" to "0"))))
        assertEquals(8, RoomDao.getRoomId("ops@muc.im.example"))
    }

    @Test
    fun roomMembersCarryTheirRoomNickname() {
        openStore()
        // Re-importing row 70 with a nickname replaces the earlier row instead of adding one,
        // which single() checks.
        DatabaseManager.importBasicsData(listOf(table("app_room_member",
            mapOf("id" to "70", "room_id" to "7", "user_id" to "1", "role" to "1", "nickname" to "Ally", "is_deleted" to "0"))))
        assertEquals("Ally", RoomDao.getRoomMembers(7).single().nickname)
    }

    @Test
    fun profileWithoutAccountIsNotReportedAsSaved() {
        openStore()
        // A profile without an account gives -1 instead of a row id.
        assertEquals(-1L, UserStore.saveProfile(UserProfile(id = 3, account = null)))
    }

    @Test
    fun emptyListsAndMissingRowsGiveTheIntendedResult() {
        openStore()
        // Each empty or missing input gives its neutral value: an empty list, null, -1, or no
        // rows.
        assertEquals(emptyList<String>(), UserStore.listJidsByIds(mutableListOf()))
        assertNull(MessageDBManager.getMessageBean(42))
        assertEquals(-1L, MessageDBManager.getMessageIdByServerId("none", me))
        assertEquals(-1, RoomDao.getRoomId("none@muc.im.example"))
        assertTrue(MessageDBManager.loadOlderMessages(-1, 10, 99, 1, "chat").isEmpty())
        assertNull(UserStore.findUserByLogin("nobody"))
    }
}
