package app.presence

import o.a.b.a.i_2
import o.a.b.a.n_2
import o.a.b.a.z.b

/**
 * The questions a Jingle (call signalling) module asks the app before it accepts a peer's offer,
 * request, session, elements or status change. The app answers them with AllowAllPolicy.
 */
interface JingleHandlers {
    interface SessionStatusHandler {
        fun onSessionStatus(sessionObject: n_2?, jingleSession: JingleSession?, status: JingleStatus?): Boolean
    }

    interface OfferHandler {
        fun onOffer(sessionObject: n_2?, offered: i_2?, sid: String?): Boolean
    }

    interface ElementsHandler {
        fun onElements(sessionObject: n_2?, from: i_2?, sid: String?, reasons: List<b>?): Boolean
    }

    interface RequestHandler {
        @Throws(o.a.b.a.x.a::class)
        fun onRequest(sessionObject: n_2?, from: i_2?, id: String?, presence: JinglePresence?): Boolean
    }

    interface SessionHandler {
        fun onSession(sessionObject: n_2, jingleSession: JingleSession): Boolean
    }
}

/** A peer's presence in a Jingle exchange. */
class JinglePresence

/** One Jingle call session. */
class JingleSession

/** The states of a Jingle call session. */
enum class JingleStatus
