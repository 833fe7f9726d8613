/*
 * Records microphone audio to an AMR file in the user's sounds folder and, while recording, posts
 * the loudness through EventBus every 200 ms on the main thread. start opens the file and the
 * recorder, sets idle to false and schedules message 1. handleMessage reads the amplitude and
 * schedules the next message until stop sets idle and removes pending messages. cancel stops
 * without clearing the path, so it can still delete the file.
 */
package app.util

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.obrorio.well_message.event.MaxAmplitudeEvent
import org.greenrobot.eventbus.EventBus
import java.io.File
import kotlin.math.log10

object AudioRecorder : Handler.Callback {

    /**
     * Bound to the main looper, so amplitude readings and events run on the main thread.
     */
    private val handler: Handler
    /**
     * When true, a message that was already delivered ends the polling loop instead of
     * rescheduling it.
     */
    private var idle = true
    private var recorder: MediaRecorder? = null
    private var filePath: String? = null

    init {
        handler = Handler(Looper.getMainLooper(), this)
    }

    fun cancel(): Boolean {
        try {
            stop(false)
            if (filePath != null) {
                File(filePath).apply {
                    if (exists()) {
                        delete()
                    }
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Callers must read this before a plain stop(), because that call clears the path.
     */
    fun getFilePath(): String? {
        return filePath
    }


    /**
     * Each call names the file by the current time in milliseconds. Any failure, including a
     * missing user profile, returns false.
     */
    fun start(): Boolean {
        try {
            val name = UserProfileHolder.getUserProfile()!!.username!!
            var folder = MediaPaths.getFilePath(name, MediaPaths.getSoundsDir())
            var dir = File(folder)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            var file = File(dir, "${System.currentTimeMillis()}.amr")
            if (!file.exists()) {
                file.createNewFile()
            }
            filePath = file.absolutePath
            recorder = MediaRecorder()
            recorder!!.apply {
                setOutputFile(filePath)
                //录音来源为话筒
                setAudioSource(MediaRecorder.AudioSource.MIC)
                //设置录音文件格式
                setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                //编码格式
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                //准备
                prepare()
                //开始录制
                start()
            }
            idle = false
            //发送延时消息，200毫秒后该消息被接收
            handler.sendEmptyMessageDelayed(1, 200)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun stop(reset: Boolean = true): Boolean {
        try {
            idle = true
            handler.removeMessages(1)
            recorder?.apply {
                // Released and dropped even when stop throws, e.g. when nothing was recorded yet.
                recorder = null
                try {
                    stop()
                } finally {
                    release()
                }
            }
            if (reset) {
                filePath = null
            }
            return true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Converts the peak amplitude to decibels. A peak of 1000 gives 20 × log10(1000) = 60, while
     * peaks of 0 or 1 give 0, so log10 never sees zero.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (idle) return true
        try {
            recorder?.let {
                val maxAmplitude = it.maxAmplitude.toDouble()
                val db =
                    if (maxAmplitude > 1) {
                        20 * log10(maxAmplitude)
                    } else 0.0
                EventBus.getDefault().post(MaxAmplitudeEvent(db.toInt()))
                handler.sendEmptyMessageDelayed(1, 200)
            }
        } catch (e: java.lang.IllegalStateException) {
            e.printStackTrace()
        }
        return true
    }

}
