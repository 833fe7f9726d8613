/*
 * Creates a group room and answers a bridge callback with the outcome as JSON. createRoom stores
 * the callback, hands a RoomCreateListener to xmpp.e().a and calls N0 with a room name built from
 * the user's jid and the current time. When the matching room event arrives, the listener passes a
 * configuration form to X0. ConfigRoomListener's a override then sends the user ids as a member
 * list in a set IQ, and that IQ's a override calls sendIq. Every b override replies 400 through
 * replyWithCode, and every c override replies 408.
 */
package app.im.task

import app.database.RoomDao
import app.presence.IqRequests
import app.util.AppLogger
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.MessageGuyBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.launch

class CreateRoomTask(xmpp: o.a.a.b) : BaseRoomTask(xmpp){
    // set by the created room's first joined event; later events and other rooms are ignored
    private var roomJid: String? = null
    private var roomName: String? = null
    val taskName = "CreateRoomTask"
    /**
     * Shared by onSuccess and replyWithCode, which both set its code before serializing it; only
     * onSuccess fills data.
     */
    val result : BaseJSBean<MessageGuyBean> = BaseJSBean()
    /**
     * Assigned in createRoom and by the room-created event, which may come before the join returns;
     * onSuccess and sendWhitelist read it.
     */
    private lateinit var createdRoom: o.a.b.a.a0.c.v.e_2

    /**
     * The callback runs inside a coroutine on scope, so it may fire after the calling listener has
     * returned.
     */
    fun replyWithCode(code: Int) {
        scope.launch {
            result.code = code
            callBack.onCallBack(gson.toJson(result))
        }
    }

    /**
     * Reads the lateinit createdRoom, so it throws if called before createRoom; the room jid
     * string keys the RoomDao lookup, and the bean found becomes data.
     */
    override fun onSuccess() {
        val roomJID = createdRoom.e().toString()
        val bean = RoomDao.getGroupInfo(roomJID)
        result.setCodeOK()
        result.data = bean
        callBack.onCallBack(gson.toJson(result))
    }

    fun createRoom(call: CallBackFunction, userIds: List<String>){
        // Stored first so that replies from every listener below, which all go through callBack,
        // reach this caller.
        callBack = call

        val mucModule = xmpp.f(o.a.b.a.a0.c.v.c_2::class.java)
        val sessionObject = xmpp.i()
        val jid = sessionObject.f()
        // The name is the jid's e() value followed by the millisecond time, e.g. "u1" at 1000
        // gives "u11000"; the listener matches rooms by this name plus "@".
        roomName = "${jid.e()}${System.currentTimeMillis()}"
        // Must come before N0 so the listener is in place for an event raised before N0 returns.
        xmpp.e().a(o.a.b.a.a0.c.v.c_2.l_2.a::class.java, RoomCreateListener(mucModule!!,userIds ))
        createdRoom = mucModule.N0(roomName!!, "muc.im.example", jid.toString())
    }

    /**
     * Builds a set IQ addressed to the created room's jid with one member item per user id; an
     * empty list yields an admin query with no items.
     */
    private fun sendWhitelist(userIds: List<String>){
        val iq =  o.a.b.a.a0.d.a.L()
        iq.J(o.a.b.a.i_2.h(createdRoom.e()))
        iq.K(o.a.b.a.a0.d.e_2.set)
        val adminQuery = IqRequests.adminQuery()
        for (element in userIds){
            adminQuery.i(IqRequests.buildMember(element))
        }
        iq.i(adminQuery)
        xmpp.u(iq,object : o.a.b.a.c_2 {
            override fun a(responseStanza: o.a.b.a.a0.d.d_2) {
                sendIq()
            }

            override fun b(responseStanza: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                AppLogger.info("建群&添加白名单"+error)
                replyWithCode(400)
            }

            override fun c() {
                AppLogger.info("建群&添加白名单 超时")
                replyWithCode(408)
            }

        })

    }

    inner class RoomCreateListener(private val mucModule : o.a.b.a.a0.c.v.c_2, private val userIds : List<String>) : o.a.b.a.a0.c.v.c_2.l_2 {
        override fun x0(
            sessionObject: o.a.b.a.n_2,
            room: o.a.b.a.a0.c.v.e_2
        ) {
            if (roomJid != null || !room.e().toString().startsWith("$roomName@")) {
                return
            }
            roomJid = room.e().toString()
            createdRoom = room
            AppLogger.debug(taskName, "群聊房间已创建:$room")
            // A submit form that marks the room not public, persistent, members only and open to
            // subject changes; it goes to X0 with a ConfigRoomListener for this room.
            val form = o.a.b.a.a0.b.f_2(o.a.b.a.a0.b.n_2.submit)
            form.w("http://jabber.org/protocol/muc#roomconfig")
            form.v("muc#roomconfig_publicroom", false)
            form.v("muc#roomconfig_persistentroom", true)

            form.v("muc#roomconfig_membersonly", true)

            //允许房间修改主题
            form.v("muc#roomconfig_changesubject", true)
            mucModule.X0(room, form,ConfigRoomListener(room))
        }

        inner class ConfigRoomListener(private val room: o.a.b.a.a0.c.v.e_2) : o.a.b.a.c_2 {
            override fun a(responseStanza: o.a.b.a.a0.d.d_2) {
                AppLogger.debug(taskName, "配置房间成功:$room")
                // Uses the user ids captured when createRoom built this listener.
                sendWhitelist(userIds)
            }

            override fun b(responseStanza: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                AppLogger.debug(taskName, "配置房间错误:${error}：${responseStanza}")
                replyWithCode(400)
            }

            override fun c() {
                AppLogger.debug(taskName, "配置房间超时")
                replyWithCode(408)
            }

        }

    }

}
