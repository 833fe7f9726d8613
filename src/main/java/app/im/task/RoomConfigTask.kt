/*
 * Configures a chat room by submitting a muc#roomconfig form whose defaults make the room
 * non-public, persistent and members-only, with a changeable subject. A caller may first call
 * setRoomName and then call configureRoom. configureRoom stores the JID and callback and sends the
 * form at once. onSuccess answers with the submitted room name and an OK code.
 */
package app.im.task

import app.database.RoomDao
import app.presence.IqRequests
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.RoomConfig
import com.smallbuer.jsbridge.core.CallBackFunction
import o.a.a.b
import o.a.b.a.a0.b.f_2
import o.a.b.a.a0.b.m_2
import o.a.b.a.a0.b.n_2
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.e_2
import o.a.b.a.d_2
import o.a.b.a.i_2

class RoomConfigTask(xmpp: b) : BaseRoomTask(xmpp) {
    /**
     * Only configureRoom sets this field. run reads it, so calling run first fails on an
     * uninitialized lateinit.
     */
    lateinit var roomJid: d_2
    private val roomConfigForm = f_2(n_2.submit)
    private val roomConfig = BaseJSBean<RoomConfig>()

    init {
        initRoomConfigDefaults()
    }

    fun configureRoom(roomJid: String, callBackFunction: CallBackFunction) {
        this.roomJid = d_2.a(roomJid)
        callBack = callBackFunction
        run()
    }

    public override fun onSuccess() {
        val config = RoomConfig()
        // The name is read back from the local form rather than from any server reply, so it may
        // be null when setRoomName was never called.
        config.name =
            roomConfigForm.D<m_2>("muc#roomconfig_roomname")?.m()
        roomConfig.data = config
        roomConfig.setCodeOK()
        callBack.onCallBack(gson.toJson(roomConfig))
    }

    fun initRoomConfigDefaults() {
        roomConfigForm.w("http://jabber.org/protocol/muc#roomconfig")
        roomConfigForm.v("muc#roomconfig_publicroom", false)
        roomConfigForm.v("muc#roomconfig_persistentroom", true)
        roomConfigForm.v("muc#roomconfig_membersonly", true)
        roomConfigForm.v("muc#roomconfig_changesubject", true)
    }

    fun setRoomName(roomName: String) {
        roomConfigForm.A("muc#roomconfig_roomname", roomName)
    }

    override fun run() {
        super.run()
        // Sends the filled-in configuration form to the room
        val iq = a.L()
        iq.K(e_2.set)
        iq.J(i_2.h(roomJid))
        val query = IqRequests.ownerQuery()
        iq.i(query).i(roomConfigForm.E(n_2.submit))
        RoomDao.clearCache()
        xmpp.v(iq)
        sendIq()
    }
}
