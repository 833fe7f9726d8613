package standin.xmpp

/** The XMPP stand-in, dropping the client messages whose body is [dropBody] (a lost stanza), or every IQ once [dropIqs] (a server that stopped answering). */
class DroppingXmppServer : XmppServer() {
    @Volatile var dropBody: String? = null
    @Volatile var dropIqs = false

    @Suppress("EXPOSED_PARAMETER_TYPE")
    override fun stanza(s: Session, x: Xml) {
        if (x.name == "message" && dropBody != null && x.childText("body") == dropBody) return
        if (x.name == "iq" && dropIqs) return
        super.stanza(s, x)
    }
}
