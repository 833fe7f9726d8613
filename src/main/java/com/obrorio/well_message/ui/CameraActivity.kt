/*
 * Screen that takes a photo or records a video with JCameraView and returns the file paths through
 * setResult. Callers start it with launch, and onCreate loads the layout before setupCamera wires
 * the view's listeners. Photos go to the user's images directory and videos to the videos
 * directory, each with a compressed thumbnail where one can be made. The controller built at
 * construction is driven by onStart, onStop and onDestroy, and onDestroy sets it to null.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import com.cjt2325.cameralibrary.JCameraView
import com.obrorio.well_message.R
import com.obrorio.well_message.base.BaseActivity

import app.presence.StatusBarUtil
import app.util.AppContext
import app.util.AppLogger
import app.util.BitmapUtils
import app.util.FileHandler
import app.util.MediaPaths
import app.util.UserProfileHolder

import g.d.a.a.f_2
import g.d.a.b.d_2
import g.d.a.d.g_2
import g.d.a.d.h_2


import java.io.File

/**
 * 调用JCamera依赖库拍照和录制视频，
 * 结果路径通过 save_path 和 save_thumbs_path 返回
 */
class CameraActivity : BaseActivity() {
    companion object CameraLauncher {
        /**
         * When type is null no extra is put, so setupCamera falls back to BUTTON_STATE_BOTH, and
         * the result comes back with request code FileHandler.requestVideo.
         */
        fun launch(context: Activity, type: Int? = null) {
            val intent = Intent(context, CameraActivity::class.java)
            if (type != null) {
                intent.putExtra("type", type)
            }
            context.startActivityForResult(intent, FileHandler.requestVideo)
        }
    }

    /**
     * Built from the application context when the activity is constructed. Every use goes through
     * ?. because onDestroy sets it to null.
     */
    var controller = h_2.a(AppContext.instance.application)
    /**
     * Looked up again on each access, so it is usable only after setContentView has run in
     * onCreate.
     */
    private val jCameraView: JCameraView get() = findViewById(R.id.jCameraView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTransparentStatusBar(this)
        setContentView(R.layout.activity_camera)
        setupCamera()
    }

    /**
     * 生命周期
     */
    override fun onDestroy() {
        super.onDestroy()
        controller?.f()
        // After this, any late callback that reaches controller through ?. does nothing.
        controller = null
    }

    override fun onPause() {
        super.onPause()
        jCameraView.z()
    }

    override fun onResume() {
        super.onResume()
        jCameraView.A()
    }

    override fun onStart() {
        super.onStart()
        controller?.d()
    }

    override fun onStop() {
        super.onStop()
        controller?.e()
    }

    //JCameraView 回调监听
    private fun setupCamera() {
        // Needs a logged-in profile with a username, because each !! throws otherwise.
        var videoPath = MediaPaths.instance.getFilePath(UserProfileHolder.instance.userProfile!!.username!!, MediaPaths.instance.videosDir)
        jCameraView.setSaveVideoPath(videoPath);
        var type = intent.getIntExtra("type", JCameraView.BUTTON_STATE_BOTH)
        jCameraView.setFeatures(type)
        jCameraView.setMediaQuality(1600000)
        jCameraView.setErrorLisenter(CameraErrorListener())
        jCameraView.setJCameraLisenter(object : d_2 {
            override fun a(bitmap: Bitmap) {
                //获取图片bitmap
                AppLogger.logger.log("获取图片bitmap")
                // For example, a photo taken at 12345 ms is named 12345.jpg inside the user's
                // images directory.
                var imageName = System.currentTimeMillis().toString() + ".jpg"
                var path =
                    MediaPaths.instance.getFilePath(UserProfileHolder.instance.userProfile!!.username!!, MediaPaths.instance.imagesDir) + File.separator + imageName
                // The result is set and the activity finishes only when the save succeeds;
                // otherwise the camera stays open with no result.
                if (saveBitmap(
                        MediaPaths.instance.getFilePath(UserProfileHolder.instance.userProfile!!.username!!, MediaPaths.instance.imagesDir),
                        imageName,
                        bitmap
                    )
                ) {
                    //生成缩略图
                    val thumbs = BitmapUtils.instance.compressAndSave(path, 360, 360)
                    val intent = Intent()
                    intent.putExtra("save_path", path)
                    intent.putExtra("save_thumbs_path", thumbs)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            override fun b(url: String, firstFrame: Bitmap?) {
                AppLogger.logger.log("获取视频路径" + url)
                var thumbnailPath: String? = null
                if (firstFrame != null) {
                    // For example, the url /x/v/clip.mp4 gives the name clip.mp4.jpg, which is
                    // saved to the cache and then compressed.
                    var thumbImageName = url.split("/").last() + ".jpg"
                    thumbnailPath = BitmapUtils.instance.saveBitmapToCache(thumbImageName, firstFrame)
                    //生成缩略图
                    if (thumbnailPath != null) thumbnailPath = BitmapUtils.instance.compressAndSave(thumbnailPath, 360, 360)
                }
                val intent = Intent()
                // save_thumbs_path is left out when there is no first frame or when a save step
                // returned null.
                if (thumbnailPath != null) {
                    intent.putExtra("save_thumbs_path", thumbnailPath)
                }
                intent.putExtra("save_path", url)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        // The left button goes through onBackPressed, so no result is set here.
        jCameraView.setLeftClickListener {
            this@CameraActivity.onBackPressed()
        }

        jCameraView.setRightClickListener(RightClickListener)

        controller?.h(object : h_2.a {
            override fun a() {
                // Returns early when the layout no longer holds the camera view.
                findViewById<JCameraView>(R.id.jCameraView) ?: return
                if (!controller?.b()!!) {
                    controller?.c()
                    val view = findViewById<JCameraView>(R.id.jCameraView)
                    view.D(g_2.b(AppContext.instance.application) / 2f, g_2.a(AppContext.instance.application) / 2f,
                        object : f_2 {
                            override fun a() {
                                controller?.i()
                            }
                        }
                    )
                }
            }
        })
    }

    /**
     * Creates the directory and an empty file when they are missing, then returns whatever
     * BitmapUtils.saveBitmap reports for the write.
     */
    private fun saveBitmap(dirPath: String, fileName: String, bitmap: Bitmap): Boolean {
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val target = File(dir, fileName)
        if (!target.exists()) {
            target.createNewFile()
        }
        return BitmapUtils.instance.saveBitmap(target.absolutePath, bitmap)
    }
}
