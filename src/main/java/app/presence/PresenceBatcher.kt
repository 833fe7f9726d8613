/*
 * Collects presence per account and terminal and posts it as one PushPresenceEvent. This happens
 * when ten accounts are waiting, or on a five-second main-looper timer. scheduleFlush queues at
 * most one timer, handleMessage flushes and re-queues it, and pauseFlush stops the cycle until
 * scheduleFlush runs again.
 */
package app.presence

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.obrorio.well_message.bean.UserPresenceBean
import com.obrorio.well_message.event.PushPresenceEvent
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

object PresenceBatcher : Handler.Callback {
    private val pendingPresence = hashMapOf<Int, HashMap<String, UserPresenceBean>>();
    private var handler = Handler(Looper.getMainLooper(), this);
    private var paused = false;

    @Synchronized
    fun clearPending() {
        pendingPresence.clear();
    }

    @Synchronized
    fun flush() {
        if (pendingPresence.size == 0) {
            return;
        }
        // Posts a shallow copy, then clears; later adds start fresh inner maps, so the posted maps
        // are not changed by them.
        EventBus.getDefault().post(PushPresenceEvent(pendingPresence.clone() as HashMap<Int, HashMap<String, UserPresenceBean>>));
        pendingPresence.clear();
    }

    @Synchronized
    fun addPresence(accountId: Int, bean: HashMap<String, UserPresenceBean>) {
        val terminal = pendingPresence[accountId];
        if (terminal != null) {
            terminal.putAll(bean);
        } else {
            // A copy, so the caller's map (also kept by PresenceCache) is not the one posted.
            pendingPresence[accountId] = HashMap(bean);
        }
        // size counts accounts, not terminals: the tenth distinct account triggers an immediate
        // flush.
        if (pendingPresence.size >= 10) {
            flush();
        }
    }

    fun scheduleFlush() {
        paused = false;
        if (handler.hasMessages(1)) {
            return;
        }
        val msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessageDelayed(msg, 5000);
    }

    fun pauseFlush() {
        paused = true;
        handler.removeMessages(1);
    }

    override fun handleMessage(msg: Message): Boolean {
        if (paused) {
            return false;
        }
        flush();
        scheduleFlush();
        return false;
    }
}
