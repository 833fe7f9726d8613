/*
 * Runs two update paths: a PgyUpdateManager check for a new APK and, when that finds none or
 * fails, a check for a newer web bundle ("dist") on the hymn channel. A new APK is offered in a
 * dialog that downloads the file and opens it. A new dist is downloaded, copied to the external
 * cache and unzipped into a numbered folder, then recorded in Hawk under "DistInfo".
 * getDistIndexUrl reads that same record to choose between the packaged asset page and the
 * unzipped one. The optional CallBackFunction gets one JSON BaseJSBean reply per check.
 */
package app.util

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.download.Downloader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pgyersdk.update.PgyUpdateManager
import com.pgyersdk.update.UpdateManagerListener
import com.pgyersdk.update.javabean.AppBean
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.DistInfo
import com.smallbuer.jsbridge.core.CallBackFunction
import g.h.a.d.c_2
import g.h.a.j.d_2
import g.h.a.j.e_2
import com.orhanobut.hawk.Hawk
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps two separate sets of dialog state, distDialog/distView for the bundle and dialog/tv for
 * the APK; a second check on the same instance replaces them.
 */
class UpdateTask {

    /**
     * Created when the bundle download starts; copyFile later retitles it and reveals its restart
     * button.
     */
    var distDialog:AlertDialog? =null
    var distView:TextView? =null
    /**
     * Makes the APK dialog's buttons ignore clicks while downloadApk runs; reset to false on
     * failure or completion.
     */
    private var downloading = false
    /**
     * 检查蒲公英和dist更新
     */
    fun checkUpdate(context: Context, function: CallBackFunction? = null) {
        // Forced update with no retry; only the no-update and failure callbacks go on to
        // checkDist.
        PgyUpdateManager.Builder()
            .setForced(true)                //设置是否强制升级
            .setUserCanRetry(false)         //失败后是否提示重新下载
            .setDeleteHistroyApk(false)     // 检查更新前是否删除本地历史 Apk

            .setUpdateManagerListener(object : UpdateManagerListener {
                override fun onNoUpdateAvailable() {
                    //没有更新是回调此方法
                    checkDist(function, context)
                }

                // The page gets code 1 at once, before the user acts on the dialog, and no bundle
                // check runs in this case.
                override fun onUpdateAvailable(appBean: AppBean) {
                    //弹出更新弹窗
                    if (function!=null){
                        val baseJSBean = BaseJSBean<Any>()
                        baseJSBean.code = 1
                        function.onCallBack(Gson().toJson(baseJSBean))
                    }
                    showDialog(context, appBean)
                }

                override fun checkUpdateFailed(e: Exception) {
                    //更新检测失败回调
                    AppLogger.log(e.message)
                    // The page still gets its answer, from the bundle check.
                    checkDist(function, context)
                }
            })
            //注册
            .register()


    }

    /**
     * 检查dist更新
     */
    private fun checkDist(function: CallBackFunction?, context: Context) {
        // Only the hymn channel fetches bundles; other channels reply at once with a BaseJSBean
        // whose code is left at its default.
        if (ChannelHelper.isHymnChannel()) {
            CoroutineScope(Dispatchers.IO).launch {
                val urlPrefix = AppConfig.host

                // The URL is protocol and host, port 8031, then the info path; the reply is a JSON
                // list whose first entry is taken as the server's bundle.
                val response = Downloader.getResponse(AppConfig.protocol+urlPrefix + ":8031/acti/upgrade/info/wellmessage-mobile")
                // The body is read here, off the main thread; a failed read is rethrown below.
                val body = runCatching { response?.body!!.string() }
                withContext(Dispatchers.Main) {
                    try {
                        AppLogger.log("获取dist信息成功")
                        // Null when no bundle has ever been stored.
                        val localSaveSharePreference = Hawk.get<DistInfo>("DistInfo")
                        val list = Gson().fromJson<List<DistInfo>>(
                            body.getOrThrow(),
                            object : TypeToken<List<DistInfo>>() {}.type
                        )
                        // An empty list throws here and ends up in the catch, which replies code 1
                        // like any other failure.
                        val serverDistInfo = list[0]
                        if (localSaveSharePreference != null) {
                            // Only updateTime is compared, so any difference, newer or older,
                            // starts a download.
                            if (localSaveSharePreference.updateTime != serverDistInfo.updateTime) {
                                AppLogger.log("服务器有新的dist,并且下载")
                                // downloadDist only starts the request; the reply below is sent
                                // without waiting for the download or unzip.
                                downloadDist(serverDistInfo, localSaveSharePreference,context)
                                if (function!=null){
                                    val baseJSBean = BaseJSBean<Any>()
                                    baseJSBean.code = 1
                                    function.onCallBack(Gson().toJson(baseJSBean))
                                }
                            } else {
                                AppLogger.log("本地有和服务器一样的dist,不执行更新")
                                if (function!=null){
                                    val baseJSBean = BaseJSBean<Any>()
                                    function.onCallBack(Gson().toJson(baseJSBean))
                                }
                            }
                        } else {
                            AppLogger.log("本地从来没有dist")
                            downloadDist(serverDistInfo, localSaveSharePreference,context)
                            if (function!=null){
                                val baseJSBean = BaseJSBean<Any>()
                                baseJSBean.code = 1
                                function.onCallBack(Gson().toJson(baseJSBean))
                            }
                        }
                    } catch (e: Exception) {
                        AppLogger.log("获取dist信息错误")
                        if (function!=null){
                            val baseJSBean = BaseJSBean<Any>()
                            baseJSBean.code = 1
                            function.onCallBack(Gson().toJson(baseJSBean))
                        }
                    }
                }
            }
        } else {
            AppLogger.log(ChannelHelper.getChannel() + "渠道不支持热更新dist")
            if (function!=null){
                val baseJSBean = BaseJSBean<Any>()
                function.onCallBack(Gson().toJson(baseJSBean))
            }
        }

    }


    /**
     * Needs distView already set, since it is dereferenced with !!. It copies the downloaded
     * archive into the external cache under the same name, unzips that copy into a numbered folder
     * and stores the new DistInfo only if the unzip succeeds.
     */
    private fun copyFile(
        body: File?,
        currentDistInfo: DistInfo,
        preDistInfo: DistInfo?
    ) {
        // Opened here on the caller's thread and closed inside the coroutine after the copy.
        val inputStream = FileInputStream(body)
        val file =
            File(externalCacheDir, body?.name)
        distView!!.text = "正在解压..."

        CoroutineScope(Dispatchers.IO).launch {

            var unzipped = false
            try {
                val fileoutput = FileOutputStream(file)
                val buffer = ByteArray(1024 * 4)
                var len: Int
                // read returns -1 at end of file, which ends the loop.
                while ((inputStream.read(buffer).also { len = it }) >= 0) {
                    fileoutput.write(buffer, 0, len)
                }

                fileoutput.flush()
                fileoutput.close()
                inputStream.close()
                // Numbering counts up within one app version: if the stored bundle was made for
                // the current versionName with currentVersion "3", this gives "4". After an app
                // upgrade, or with nothing stored, it restarts at "1".
                val currentVersion= if (preDistInfo!=null&&preDistInfo.baseBandVersion==AppUtils.getVersionName()){
                    ("${Integer.parseInt(preDistInfo.currentVersion!!) + 1}")
                }else{
                    "1"
                }
                // For versionName 2.1 and number 4 this is the external cache path plus
                // "/dist_2.1_4".
                val outputDir =
                    getCachePath() + File.separator + "dist_" + "${AppUtils.getVersionName()}_$currentVersion"
                val unzip = ZipExtractor.unzip(file.absolutePath, outputDir)
                AppLogger.log("dist解压成功了吗$unzip")
                if (unzip) {
                    currentDistInfo.baseBandVersion = AppUtils.getVersionName()
                    currentDistInfo.currentVersion = currentVersion
                    currentDistInfo.parentFile = outputDir + File.separator
                    // Takes the archive name up to its first dot, so "web.zip" gives
                    // ".../dist_2.1_4/web"; getDistIndexUrl appends "/index.html" to this path.
                    currentDistInfo.fullFile = outputDir + File.separator + body!!.name.split(".")[0]
                    // Written only after a successful unzip, so a failed update leaves the
                    // previous record in place.
                    Hawk.put("DistInfo", currentDistInfo)
                    AppLogger.log("dist更新成功")
                    unzipped = true
                }
            } catch (e: Exception) {
                AppLogger.log("dist更新失败$e")
            } finally {
                // Both the archive and its copy are removed on every outcome; only the unzipped
                // folder is kept.
                body?.delete()
                file.delete()
                withContext(Dispatchers.Main){
                    // A failed copy or unzip offers no restart.
                    if (!unzipped) return@withContext distDialog?.dismiss() ?: Unit
                    distView!!.text = "解压完成"
                    distDialog?.setTitle("立即重启生效")
                    distDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
                }

            }
        }
    }

    /**
     * 下载dist
     */
    private fun downloadDist(serverDistInfo: DistInfo, localSaveSharePreference: DistInfo?,activity: Context) {
        // localSaveSharePreference is only passed on to copyFile, which uses it to number the new
        // bundle folder.
        Downloader.requestAsync(AppConfig.protocol+AppConfig.host + ":8031/acti/upgrade/download/wellmessage-mobile?file=${serverDistInfo.fullName}",object :c_2(cachePath,""){
            override fun d(progress: d_2?) {
                super.d(progress)
                AppLogger.log(Thread.currentThread().name)
                // Sizes are shown only once currentSize is positive; until then the earlier text
                // stays.
                if (progress!=null&&progress.currentSize>0){
                    distView?.text = BitmapUtils.formatSize(progress.currentSize) + "/" + BitmapUtils.formatSize(
                        progress.totalSize
                    )
                }
            }

            override fun b(response: e_2<File>?) {
                super.b(response)
                AppLogger.log("dist下载错误")
                distView?.text = "下载错误"
                // The dialog closes with no change to the stored DistInfo.
                distDialog?.dismiss()
            }
            override fun c(response: e_2<File>) {
                AppLogger.log("dist下载完成")
                distView?.text = "下载完成"
                copyFile(response.a(), serverDistInfo, localSaveSharePreference)
            }
            override fun e(request: g.h.a.k.c.d_2<File, out g.h.a.k.c.d_2<*, *>>?) {
                super.e(request)
                AppLogger.log("dist开始下载")
                // The view and dialog are built here so the other overrides and copyFile can reach
                // them through distView and distDialog.
                distView = TextView(activity)
                distView!!.setPadding(50, 50, 50, 50)
                distView!!.text = "版本更新"
                distDialog = AlertDialog.Builder(activity)
                    .setView(distView)
                    .setTitle("更新")
                    .setPositiveButton("确定") { dialog, which ->
                        ActivityStack.exitApp(activity)
                    }
                    .setNegativeButton("", null)
                    .setCancelable(false)
                    .show()
                distDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.INVISIBLE
            }
        })


    }

    private fun downloadApk(activity: Context,url: String) {
        // Set before the request so the APK dialog's buttons ignore clicks until it fails or
        // completes.
        downloading = true
        tv?.text = "准备开始更新...请稍后"
        Downloader.requestAsync(url,object :c_2(externalCacheDir,""){
            override fun d(progress: d_2?) {
                super.d(progress)
                if (progress!=null&&progress.currentSize>0){
                    tv?.text =
                        BitmapUtils.formatSize(progress.currentSize) + "/" + BitmapUtils.formatSize(
                            progress.totalSize
                        )
                }
            }
            // On failure both buttons come back, so the user can retry with the positive button or
            // cancel.
            override fun b(response: e_2<File>?) {
                super.b(response)
                downloading = false
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility =
                    View.VISIBLE
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility =
                    View.VISIBLE
                if (response!=null){
                    tv?.text = "下载错误$response"
                }
            }

            override fun c(response: e_2<File>?) {
                if (response!=null){
                    downloading = false
                    tv?.text = "下载完成"
                    // The APK path is saved in Hawk under "update_apk_path" before the file is
                    // opened.
                    Hawk.put("update_apk_path", response!!.a().absolutePath)
                    val pathname = response!!.a().absolutePath
                    // If no intent is returned, nothing is launched, but the dialog still closes.
                    FileIntentFactory.createOpenFileIntent(
                            activity,
                            pathname
                        )?.let { activity.startActivity(it) }
                    dialog?.dismiss()
                }
            }
        })


    }

    /**
     * Shows the release note with confirm and cancel buttons. The click listeners are attached
     * after show() through getButton, which replaces the dialog's default handler, so a click does
     * not close the dialog by itself.
     */
    private fun showDialog(activity: Context, appBean: AppBean) {
        tv = TextView(activity)
        tv?.setPadding(50, 50, 50, 50)
        tv!!.text = appBean.releaseNote
        dialog = AlertDialog.Builder(activity)
            .setView(tv)
            .setTitle("更新")
            .setPositiveButton("确定", null)
            .setNegativeButton("取消", null)
            .setCancelable(false)
            .show()
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            if (downloading) {
                return@setOnClickListener
            }
            // Starts the download and hides both buttons so the dialog can't be closed
            // mid-download.
            val downloadURL = appBean.downloadURL
            downloadApk(activity,downloadURL)
            it.visibility = View.INVISIBLE
            dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility =
                View.INVISIBLE
        }
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            if (downloading) {
                return@setOnClickListener
            }
            // Cancel only closes the dialog; no bundle check follows on this path.
            dialog?.dismiss()
        }

    }


    /**
     * APK dialog state, kept apart from the bundle fields above.
     */
    private var dialog: AlertDialog? = null
    private var tv: TextView? = null

    companion object {
        /**
         * Internal cache folder, handed to the bundle download request.
         */
        private val cachePath = AppContext.context.cacheDir!!.absolutePath
        /**
         * External cache folder, used for the APK request, the archive copy and every unzipped
         * bundle folder.
         */
        private val externalCacheDir =
            AppContext.context.externalCacheDir!!.absolutePath

        /**
         * Returns the external cache path, not cachePath; copyFile builds bundle folders under it.
         */
        fun getCachePath(): String {
            return externalCacheDir
        }

        /**
         * Uses the page packaged in assets unless, on the hymn channel, the stored bundle matches
         * the current versionName and its folder still exists.
         */
        fun getDistIndexUrl(): String {
            var filePath = "file:///android_asset/dist/index.html"
            if (ChannelHelper.isHymnChannel()) {
                val localSaveSharePreference =
                    Hawk.get<DistInfo>("DistInfo") as DistInfo?
                if (localSaveSharePreference != null && localSaveSharePreference.baseBandVersion == AppUtils.getVersionName()) {
                    val file = File(localSaveSharePreference.fullFile)
                    if (file.exists()) {
                        filePath =
                            "file://" + localSaveSharePreference.fullFile + "/index.html"
                    }
                }
            }
            return filePath
        }
    }


}
