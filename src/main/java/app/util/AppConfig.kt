package app.util

/**
 * The one setting for the servers: scheme (with "://") and host of the file (8028) and business (8031) servers.
 */
object AppConfig {
    var protocol: String = "http://"
    var host: String = "chat.example"
    /** Port of the XMPP server (plain socket). */
    var xmppPort: Int = 8091
    val instance get() = this
}
