/*
 * Reacts to the list of features the server reports. When idsSet contains the message carbons
 * namespace, it looks up module d_2 on the connection and calls K0 with a callback. That callback
 * only logs success, error or timeout, tagged with sessionObject.f(). A null idsSet, a missing
 * namespace, or a null connection or module leaves nothing done, and an o.a.b.a.x.a thrown by K0
 * is printed and swallowed.
 */
package app.im.handler

import android.util.Log
import o.a.b.a.a0.c.r.a.f_2
import o.a.b.a.a0.d.d_2
import o.a.b.a.c_2
import o.a.b.a.n_2
import o.a.b.a.q

/**
 * 服务器支持功能探测，支持消息抄送时将其启用
 */
class MessageCarbonsFeatureHandler(val connection: o.a.a.b?) : f_2 {
    private val logTag = "SingleServerFeaturesReceivedHandler"
    override fun g(
        sessionObject: n_2?,
        infoElement: o.a.b.a.a0.d.a?,
        idsSet: Array<String>?
    ) {
        if (idsSet != null) {
            if(idsSet.contains("urn:xmpp:carbons:2")){
                val messageCarbonsModule = connection?.f(o.a.b.a.a0.c.q.d_2::class.java)
                messageCarbonsModule?.let {
                    try {
                        // None of the three outcomes changes any state or retries. A failure or
                        // timeout shows up only as a log line under logTag.
                        it.K0(object : c_2 {
                            override fun a(responseStanza: d_2) {
                                Log.v(logTag, "MessageCarbons for account ${sessionObject?.f()} activation succeeded")
                            }

                            override fun b(
                                responseStanza: d_2,
                                error: q.a
                            ) {
                                Log.v(logTag, "MessageCarbons for account ${sessionObject?.f()} activation failed = ${error.toString()}")
                            }

                            override fun c() {
                                Log.v(logTag, "MessageCarbons for account ${sessionObject?.f()} activation timeout")
                            }

                        })
                    } catch (e: o.a.b.a.x.a) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

}
