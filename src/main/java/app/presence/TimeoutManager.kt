/*
 * Gives each tracked message id a ten-second timer on the main looper and reports the ones not
 * cancelled in time. scheduleTimeout records a fresh sequence number for the id and queues a
 * Message whose what is that number. cancelTimeout drops the record and removes that queued
 * Message. When a Message fires for an id still recorded, handleMessage posts a
 * MessageProgressChangedEvent with finished 0, forgets the id and posts the current network state.
 * pendingMessages is a separate store that callers fill and empty.
 */
package app.presence

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.util.AppLogger
import app.util.NetworkState
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.NetStateChangeEvent
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.d.b
import java.util.Hashtable

object TimeoutManager : Handler.Callback {
    private val pendingMessages = Hashtable<String, b>();
    private val timeoutIds = Hashtable<Long, Int>();
    private val handler = Handler(Looper.getMainLooper(), this);
    private var sequence = 1;

    //超时毫秒
    private const val TIMEOUT: Long = 10000;

    fun putPending(id: String, msg: b) {
        pendingMessages[id] = msg;
    }

    fun getPendingMessages(): Hashtable<String, b> {
        // A shallow copy, so callers can iterate while entries are added or removed.
        return pendingMessages.clone() as Hashtable<String, b>;
    }

    fun removePending(id: String) {
        if (pendingMessages.containsKey(id)) {
            pendingMessages.remove(id);
        }
    }

    fun scheduleTimeout(messageId: Long) {
        // Each schedule takes a new sequence number. Scheduling the same id again replaces its
        // earlier timer.
        cancelTimeout(messageId);
        // Example: the first schedule raises sequence from 1 to 2; scheduling id 7 again then
        // cancels what 2 and queues what 3.
        sequence++;
        timeoutIds[messageId] = sequence;

        val msg = Message.obtain();
        msg.obj = messageId;
        msg.what = sequence;
        handler.sendMessageDelayed(msg, TIMEOUT);
    }

    fun cancelTimeout(messageId: Long) {
        val value = timeoutIds[messageId];
        if (value != null) {
            timeoutIds.remove(messageId);
            handler.removeMessages(value);
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        val messageId = msg.obj as Long;
        AppLogger.log("超时处理" + messageId);
        if (timeoutIds.containsKey(messageId)) {
            AppLogger.log("超时处理2" + messageId);
            val event = MessageProgressChangedEvent();
            event.finished = 0;
            event.message_id = messageId;
            EventBus.getDefault().post(event);

            timeoutIds.remove(messageId);

            EventBus.getDefault().post(NetStateChangeEvent(NetworkState.networkType, NetworkState.isConnected));
        }

        return false;
    }
}
