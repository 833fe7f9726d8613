/*
 * Turns incoming presence stanzas into UserPresenceBean records filed under the sender's local
 * profile, and logs other short incoming stanzas. Presence whose sender's c() differs from the
 * domain literal is ignored. When UserStore has no profile for the sender, the bean waits in
 * PresenceCache as pending. Otherwise it goes to PresenceCache and PresenceBatcher, keyed by
 * profile id and detected platform.
 */
package app.presence

import app.database.UserStore
import app.util.AppLogger
import app.util.DateUtil
import com.obrorio.well_message.bean.UserPresenceBean
import com.obrorio.well_message.bean.UserProfile
import java.util.HashMap
import o.a.b.a.a0.d.c_2
import o.a.b.a.a0.d.d_2

object PresenceStanzaHandler : o.a.b.a.g_2.e_2 {

    override fun Z(sessionObject: o.a.b.a.n_2?, stanza: o.a.b.a.a0.d.f_2) {
        try {
            if (stanza.getName().startsWith("presence")) {
                val presence = d_2.y(stanza) as c_2
                val from = presence.C()

                if (from.c() != "xmpp.example") {
                    return
                }
                // A null F() counts as available, and any non-null value marks the sender
                // unavailable.
                val available = presence.F() == null
                val showIndex = presence.N()!!
                val status = presence.O()
                val timestamp = DateUtil.getCurrentTimeString()
                val device = presence.M()!!

                val presenceBean = UserPresenceBean(available, showIndex, status, timestamp, device)

                val userProfile: UserProfile? = UserStore.getProfileByAccount(from.b().toString())

                if (userProfile == null) {
                    PresenceCache.addPendingPresence(from, presenceBean)
                } else {
                    val presenceMap = HashMap<String, UserPresenceBean>()
                    val deviceType = PlatformDetector.detectPlatform(from)
                    presenceMap.put(deviceType, presenceBean)
                    PresenceCache.putPresence(userProfile.id.toInt(), presenceMap)
                    PresenceBatcher.addPresence(userProfile.id.toInt(), presenceMap)
                }
            }

            // Names starting with "r" are skipped, as are presence stanzas. Only stanzas whose
            // text is under 1000 characters are logged, so a 1200-character message is left out.
            if (!stanza.getName().startsWith("presence") && !stanza.getName().startsWith("r")) {
                if (stanza.toString().length < 1000) {
                    AppLogger.log("接收>>>:" + stanza.k())
                }
            }
        } catch (e: o.a.b.a.z.f_2) {
            AppLogger.log(e.localizedMessage)
            e.printStackTrace()
        }
    }
}
