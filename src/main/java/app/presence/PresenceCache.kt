/*
 * Holds the latest presence per account id and terminal, plus a JID-keyed queue where a newer
 * presence replaces the older one. flushPending resolves each queued JID to a profile, merges it
 * into presenceByAccount and hands it to PresenceBatcher, then empties the queue.
 */
package app.presence

import app.database.UserStore
import com.obrorio.well_message.bean.UserPresenceBean
import o.a.b.a.i_2
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

object PresenceCache {
    // 账号ID->{terminal ->UserPresenceBean}
    private val presenceByAccount = ConcurrentHashMap<Int, HashMap<String, UserPresenceBean>>();
    private val pendingPresence = hashMapOf<i_2, UserPresenceBean>();

    fun clearPresence() {
        presenceByAccount.clear();
    }

    fun getPresenceMap(): ConcurrentHashMap<Int, HashMap<String, UserPresenceBean>> {
        return presenceByAccount;
    }

    /**
     * 批量发送在线状态
     */
    fun flushPending() {
        if (pendingPresence.isEmpty()) {
            return;
        }
        for ((key, value) in pendingPresence) {
            // JIDs with no profile are skipped and then lost when the queue is cleared.
            val profile = UserStore.getProfileByAccount(key.b().toString());
            if (profile != null) {
                val userPresence = hashMapOf<String, UserPresenceBean>();
                userPresence[PlatformDetector.detectPlatform(key)] = value;
                putPresence(profile.id.toInt(), userPresence);
                PresenceBatcher.addPresence(profile.id.toInt(), userPresence);
            }
        }

        pendingPresence.clear();
    }

    @Synchronized
    fun putPresence(accountId: Int, bean: HashMap<String, UserPresenceBean>) {
        val terminal = presenceByAccount[accountId];
        if (terminal != null) {
            terminal.putAll(bean);
        } else {
            // The caller's map is stored itself, so later putAll calls for this account change it.
            presenceByAccount[accountId] = bean;
        }
    }

    fun addPendingPresence(jid: i_2, presence: UserPresenceBean) {
        pendingPresence[jid] = presence;
    }
}
