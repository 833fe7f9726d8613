/*
 * Lets the user crop an image inside a fixed-ratio frame and returns the result to the caller as a
 * FileBean. start opens it for result with FileHandler.requestOther. onCreate takes the source
 * path from the FileBean extra, or from the "path" extra when no bean is given, and initView loads
 * that image at half resolution. Saving writes the cropped bitmap and a 120x120 thumbnail under
 * the user's images directory, then returns the updated bean with RESULT_OK.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obrorio.well_message.R
import com.obrorio.well_message.base.BaseActivity
import com.obrorio.well_message.bean.FileBean
import com.theartofdev.edmodo.cropper.CropImageView

import app.util.BitmapUtils
import app.util.FileHandler
import app.util.MediaPaths
import app.util.StatusBarUtil
import app.util.UserProfileHolder

import java.io.File

class CropActivity : BaseActivity() {

    private var fileBean: FileBean? = null

    /**
     * Overwritten in onCreate by the FileBean path whenever a bean is supplied.
     */
    private var imagePath: String? = ""

    companion object {
        private const val EXTRA_PATH: String = "path"
        /**
         * The same key carries the input bean and the result bean.
         */
        val EXTRA_INFO = "Info"

        fun start(context: Activity, fileBean: FileBean) {
            val intent = Intent(context, CropActivity::class.java)
            intent.putExtra(EXTRA_INFO, fileBean)
            context.startActivityForResult(intent, FileHandler.requestOther)
        }
    }

    /**
     * The name comes from the current millis, e.g. time 12345 gives android_12345.jpg. The path is
     * under the current username's images directory, and !! throws when no profile is stored. If
     * the write fails, nothing is returned and the activity stays open. The incoming bean is
     * reused, so its other fields pass through unchanged.
     */
    fun saveCroppedBitmap(bitmap: Bitmap) {
        val time = System.currentTimeMillis()
        val name = "android_$time.jpg"
        val path = MediaPaths.getFilePath(UserProfileHolder.getUserProfile()!!.username!!, MediaPaths.getImagesDir()) + File.separator + name
        val dir = MediaPaths.getFilePath(UserProfileHolder.getUserProfile()!!.username!!, MediaPaths.getImagesDir())
        if (writeBitmapFile(dir, name, BitmapUtils.decodeSampled(bitmap, 600))) {
            val thumb = BitmapUtils.compressAndSave(path, 120, 120)
            val size = File(path).length()
            if (fileBean == null) {
                fileBean = FileBean()
            }
            fileBean!!.path = path
            fileBean!!.name = name
            fileBean!!.thumb_path = thumb
            fileBean!!.size = size

            val data = Intent()
            data.putExtra(EXTRA_INFO, fileBean)

            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Creates the directory and an empty file if they are missing, ignoring the results of mkdirs
     * and createNewFile. It returns whatever BitmapUtils.saveBitmap reports. createNewFile can
     * throw IOException, which is not caught here.
     */
    fun writeBitmapFile(dir: String, name: String, bitmap: Bitmap): Boolean {
        /* 文件夹是否存在 */
        val parentDir = File(dir)
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        val file = File(parentDir, name)
        if (!file.exists()) {
            file.createNewFile()
        }
        return BitmapUtils.saveBitmap(file.absolutePath, bitmap)
    }

    fun initView() {
        findViewById<ImageView>(R.id.backIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        })

        findViewById<TextView>(R.id.saveBtn).setOnClickListener {
            val bitmap = findViewById<CropImageView>(R.id.cropImageView).getCroppedImage()
            saveCroppedBitmap(bitmap)
        }

        // 加载图片到CropImageView
        val options = BitmapFactory.Options()
        // inSampleSize 2 decodes at half width and half height, e.g. a 4000x3000 file loads as
        // 2000x1500.
        options.inSampleSize = 2
        findViewById<CropImageView>(R.id.cropImageView).setImageBitmap(BitmapFactory.decodeFile(imagePath, options))
        findViewById<CropImageView>(R.id.cropImageView).q(1, 1)
        findViewById<CropImageView>(R.id.cropImageView).setFixedAspectRatio(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarColor(this, Color.parseColor("#427CE7"))
        setContentView(R.layout.activity_common_crop)
        imagePath = intent.getStringExtra(EXTRA_PATH)
        val file = intent.getSerializableExtra(EXTRA_INFO)
        file?.let { fileBean = file as FileBean }
        // With neither a path nor a bean, the activity leaves through onBackPressed before
        // initView runs.
        if (TextUtils.isEmpty(imagePath) && fileBean == null) {
            onBackPressed()
            return
        }
        fileBean?.let { imagePath = it.path }
        initView()
    }
}
