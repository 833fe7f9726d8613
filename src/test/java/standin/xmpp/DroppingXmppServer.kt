package standin.xmpp

/**
 * The XMPP stand-in, dropping the client messages whose body is [dropBody] (a lost stanza), or every IQ once [dropIqs] (a server
 * that stopped answering); an IQ whose query is in namespace [refuseNs] gets an error (a server refusing that request).
 */
class DroppingXmppServer : XmppServer() {
    @Volatile var dropBody: String? = null
    @Volatile var dropIqs = false
    @Volatile var refuseNs: String? = null

    @Suppress("EXPOSED_PARAMETER_TYPE")
    override fun stanza(s: Session, x: Xml) {
        if (x.name == "message" && dropBody != null && x.childText("body") == dropBody) return
        if (x.name == "iq" && dropIqs) return
        if (x.name == "iq" && refuseNs != null && x.children.firstOrNull()?.ns() == refuseNs) return s.send(iqError(x, "cancel", "503", "service-unavailable"))
        super.stanza(s, x)
    }
}
