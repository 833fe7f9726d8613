/*
 * Full-screen video player fed through the companion. A caller stores a FileBean with
 * setPendingFile and then calls launch, and onCreate plays that file's path in the VideoView. The
 * back icon goes through onBackPressed, and onDestroy stops AudioPlayer.
 */
package com.obrorio.well_message.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import app.presence.StatusBarUtil
import app.util.AudioPlayer
import com.obrorio.well_message.R
import com.obrorio.well_message.base.BaseActivity
import com.obrorio.well_message.bean.FileBean

class VideoPlayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // 设置颜色
        StatusBarUtil.setStatusBarDark(this)
        // 关闭视频
        findViewById<ImageView>(R.id.backIcon).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        // 绑定展示文件
        pendingFile?.let {
            // If no file was set, the screen opens with nothing playing. The file is not cleared
            // after use, so a later launch without setPendingFile plays it again.
            findViewById<VideoView>(R.id.surfaceView).setVideoPath(it.path)
            findViewById<VideoView>(R.id.surfaceView).start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AudioPlayer.stop()
    }

    /**
     * 视频播放器
     *
     */
    companion object Launcher {
        /**
         * Held in the companion, so it outlives the activity and is shared by every launch.
         */
        private var pendingFile: FileBean? = null

        fun launch(context: Context) {
            context.startActivity(Intent(context, VideoPlayActivity::class.java))
        }

        fun setPendingFile(fileBean: FileBean?) {
            pendingFile = fileBean
        }
    }

}
