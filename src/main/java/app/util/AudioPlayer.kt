/*
 * Plays one audio file at a time for a page request and, once it finishes, marks the file as read,
 * stores the updated message body and answers the page with the file as JSON. play builds a
 * MediaPlayer and prepares it asynchronously. onPrepared then starts it, and onCompletion releases
 * it through stop before reporting.
 */
package app.util

import android.media.AudioAttributes
import android.media.MediaPlayer
import app.database.MessageDBManager
import app.presence.FileMessageCodec
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FileBean
import com.smallbuer.jsbridge.core.CallBackFunction

object AudioPlayer : MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private var player: MediaPlayer? = null
    private var callback: CallBackFunction? = null
    private var file: FileBean? = null

    /**
     * The request is ignored while a sound is playing. Otherwise the stored callback and file are
     * replaced, so onCompletion reports this file.
     */
    fun play(file: FileBean, function: CallBackFunction) {
        player?.let {
            if (it.isPlaying) return
        }
        this.callback = function
        this.file = file
        player = MediaPlayer()
        player!!.apply {
            setOnCompletionListener(this@AudioPlayer)
            setOnPreparedListener(this@AudioPlayer)
            setDataSource(file.path)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            setAudioAttributes(audioAttributes)
            prepareAsync()
        }
    }

    fun stop() {
        player?.stop()
        player?.release()
        player = null
    }

    /**
     * The read flag, the database update and the reply happen only when a callback was stored.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        stop()
        callback?.let {
            file?.read = 1
            val data = BaseJSBean<Any>()
            data.data = file
            file!!.message_id?.let { id -> MessageDBManager.updateMessageBody(id, FileMessageCodec.toElement(file!!).k()) }
            it.onCallBack(Gson().toJson(data))
        }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        player?.start()
    }

}
