package standin.xmpp

/** The XMPP stand-in, dropping the client messages whose body is [dropBody] (a lost stanza). */
class DroppingXmppServer : XmppServer() {
    @Volatile var dropBody: String? = null

    @Suppress("EXPOSED_PARAMETER_TYPE")
    override fun stanza(s: Session, x: Xml) {
        if (x.name == "message" && dropBody != null && x.childText("body") == dropBody) return
        super.stanza(s, x)
    }
}
