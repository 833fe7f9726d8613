/*
 * Implements five JingleHandlers callbacks, each returning true whatever its arguments. Offers,
 * requests, session status changes, element notices and sessions are therefore all accepted. The
 * class keeps no state, so one instance can serve every registration of these handlers.
 */
package app.im.handler

import app.presence.JingleHandlers
import app.presence.JinglePresence
import app.presence.JingleSession
import app.presence.JingleStatus
import o.a.b.a.i_2
import o.a.b.a.n_2
import o.a.b.a.z.b

class AllowAllPolicy : JingleHandlers.SessionStatusHandler, JingleHandlers.OfferHandler,
    JingleHandlers.ElementsHandler, JingleHandlers.RequestHandler, JingleHandlers.SessionHandler{



    /**
     * Always allow it
     */
    override fun onOffer(sessionObject: n_2?, offered: i_2?, sid: String?): Boolean {
        return true
    }

    /**
     * Always allow it
     */
    @Throws(o.a.b.a.x.a::class)
    override fun onRequest(sessionObject: n_2?, from: i_2?, id: String?, presence: JinglePresence?): Boolean {
        return true
    }

    /**
     * A status change is accepted even when the session or status argument is null.
     */
    override fun onSessionStatus(sessionObject: n_2?, jingleSession: JingleSession?, status: JingleStatus?): Boolean {
        return true
    }

    /**
     * The reasons list is not inspected; a null or empty list is accepted the same way.
     */
    override fun onElements(sessionObject: n_2?, from: i_2?, sid: String?, reasons: List<b>?): Boolean {
        return true
    }

    override fun onSession(sessionObject: n_2, jingleSession: JingleSession): Boolean {
        return true
    }

}
