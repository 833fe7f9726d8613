/*
 * Implements four stream-management callbacks (g0, u0, G, W). Each one only writes a log line
 * under tag "AckStreamHandler" with the session's f() and its arguments. The log texts label them
 * as resumed, failed, enabled and unacknowledged.
 */
package app.im.handler

import app.util.AppLogger
import o.a.b.a.n_2
import o.a.b.a.q
import o.a.b.a.a0.c.a0.a.b
import o.a.b.a.a0.c.a0.a.c_2
import o.a.b.a.a0.c.a0.a.d_2
import o.a.b.a.a0.c.a0.a.e_2

class StreamManagementHandler: b, c_2, d_2, e_2{
    override fun g0(sessionObject: n_2?, h: Long?, previd: String?) {
        AppLogger.logger.logWithTag(tag, "onStreamResumed ${sessionObject?.f()}  $h $previd")
    }

    override fun u0(sessionObject: n_2?, failedElement: q.a?) {
        AppLogger.logger.logWithTag(tag, "onStreamManagementFailed ${sessionObject?.f()}  ")
    }

    /**
     * Declared after the methods but set at construction, so it is ready before any callback runs.
     */
    val tag = "AckStreamHandler"

    override fun G(sessionObject: n_2?, id: Boolean?, resume: String?) {
        AppLogger.logger.logWithTag(tag, "onStreamManagementEnabled ${sessionObject?.f()}  $id $resume")

    }

    /**
     * Unacknowledged stanzas are logged as a list; nothing is resent here.
     */
    override fun W(sessionObject: n_2?, stanzas: MutableList<o.a.b.a.z.b>?) {

        AppLogger.logger.logWithTag(tag, "onUnacknowledged ${sessionObject?.f()}  ${stanzas}")

    }

}
