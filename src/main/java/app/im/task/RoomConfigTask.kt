package app.im.task

import app.database.RoomDao
import app.presence.IqRequests
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.RoomConfig
import com.smallbuer.jsbridge.core.CallBackFunction
import tigase.jaxmpp.android.Jaxmpp
import tigase.jaxmpp.core.client.BareJID
import tigase.jaxmpp.core.client.JID
import tigase.jaxmpp.core.client.xmpp.forms.JabberDataElement
import tigase.jaxmpp.core.client.xmpp.forms.TextSingleField
import tigase.jaxmpp.core.client.xmpp.forms.XDataType
import tigase.jaxmpp.core.client.xmpp.stanzas.IQ
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType

/**
 * Holds a muc#roomconfig submit form filled with fixed defaults. A room name can be set on it
 * before configureRoom sends it.
 */
class RoomConfigTask(xmpp: Jaxmpp) : BaseRoomTask(xmpp) {
    lateinit var roomJid: BareJID
    private val roomConfigForm = JabberDataElement(XDataType.submit)
    private val roomConfig = BaseJSBean<RoomConfig>()

    init {
        initRoomConfigDefaults()
    }

    /**
     * roomJid is lateinit, so run() needs it set first. This method sets it before running.
     */
    fun configureRoom(roomJid: String, callBackFunction: CallBackFunction) {
        this.roomJid = BareJID.bareJIDInstance(roomJid)
        setCallBack(callBackFunction)
        run()
    }

    public override fun onSuccess() {
        val config = RoomConfig()
        // The reported name is read from the local form, not from the server's reply.
        config.name =
            roomConfigForm.getField<TextSingleField>("muc#roomconfig_roomname").m()
        roomConfig.data = config
        roomConfig.setCodeOK()
        callBack.onCallBack(gson.toJson(roomConfig))
    }

    /**
     * Defaults ask for a room that is not public, persistent and members-only, and whose occupants
     * may change the subject.
     */
    fun initRoomConfigDefaults() {
        roomConfigForm.w("http://jabber.org/protocol/muc#roomconfig")
        roomConfigForm.addBooleanField("muc#roomconfig_publicroom", false)
        roomConfigForm.addBooleanField("muc#roomconfig_persistentroom", true)
        roomConfigForm.addBooleanField("muc#roomconfig_membersonly", true)
        roomConfigForm.addBooleanField("muc#roomconfig_changesubject", true)
    }

    fun setRoomName(roomName: String) {
        roomConfigForm.A("muc#roomconfig_roomname", roomName)
    }

    override fun run() {
        super.run()
        // Sends the filled-in configuration form to the room
        val iq = IQ.L()
        iq.setType(StanzaType.set)
        iq.J(JID.jidInstance(roomJid))
        val query = IqRequests.ownerQuery()
        iq.addChild(query).addChild(roomConfigForm.createSubmitableElement(XDataType.submit))
        // The room cache is cleared before the form is sent, so it is dropped even if the request
        // fails.
        RoomDao.clearCache()
        xmppClient.send(iq)
        sendIq()
    }
}
