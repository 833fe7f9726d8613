/*
 * Logs each outgoing stanza's k() text, skipping names that start with "r" or "a". Errors of the
 * caught type are logged and printed but never rethrown.
 */
package app.presence

import app.util.AppLogger
import o.a.b.a.z.b

object SentStanzaLogger : o.a.b.a.g_2.f_2 {
    override fun l0(sessionObject: o.a.b.a.n_2?, stanza: b) {
        try {
            if (stanza.getName().startsWith("r") || stanza.getName().startsWith("a")) {
                return
            }
            AppLogger.log("发送>>>:" + stanza.k())
        } catch (e: o.a.b.a.z.f_2) {
            AppLogger.log(e.localizedMessage)
            e.printStackTrace()
        }
    }
}
