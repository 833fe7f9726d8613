package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * @描述：总结文件相关的工具类
 */
object FileIntentFactory {
    /**
     * Returns the object itself, so callers can reach these functions through an instance
     * reference.
     */
    val instance get() = this


    /**
     * 创建文件打开的Intent
     */
    fun createOpenFileIntent(context: Context, filePath: String): Intent? {
        // A missing file yields null instead of an intent, so callers must handle null before
        // starting an activity.
        val file = File(filePath)
        if (!file.exists())
            return null
        /* 取得扩展名 */
        val end = file.name.substring(file.name.lastIndexOf(".") + 1, file.name.length).lowercase(Locale.getDefault())
        /* 依扩展名的类型决定MimeType */
        if (isAudio(filePath)) {
            // end is the lowercased text after the last dot of file.name; a name without a dot,
            // such as README, becomes readme. Only the image branch uses end, while every other
            // branch passes the full path to a predicate.
            return createAudioIntent(context, file)
        } else if (isVideo(filePath)) {
            // Branches are tried in order and the first match returns, so audio extensions are
            // claimed before the MIME-based video test runs.
            return createVideoIntent(context, file)
        } else if (end == "jpg" || end == "gif" || end == "png" ||
                end == "jpeg" || end == "bmp") {
            // Image types are matched here against end directly rather than through isImage.
            return createImageIntent(context, file)
        } else if (isApk(filePath)) {
            return createApkIntent(context, file)
        } else if (isPpt(filePath)) {
            return createPptIntent(context, file)
        } else if (isExcel(filePath)) {
            return createExcelIntent(context, file)
        } else if (isWord(filePath)) {
            return createWordIntent(context, file)
        } else if (isPdf(filePath)) {
            return createPdfIntent(context, file)
        } else if (isChm(filePath)) {
            return createChmIntent(context, file)
        } else if (isText(filePath)) {
            return createTextIntent(context, file)
        } else if (isArchive(filePath)) {
            return createZipIntent(context, file)
        }
        return createGenericIntent(context, file)
    }

    fun createGenericIntent(context: Context, file: File?): Intent {
        /* 其他类型尝试调用别的软件进行打开 */
        val intent = Intent(Intent.ACTION_VIEW)
        // setFlags replaces all earlier flags, so it must come before addFlags; swapping the two
        // lines would drop FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets the intent be started from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority, and file!! throws on a null file.
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "*/*")
        return intent
    }

    /**
     * Builds a package-install intent and picks the URI scheme by API level.
     */
    fun createApkIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = context.packageName + ".fileprovider";
            uri = FileProvider.getUriForFile(context, authority, file!!)
            // The grant is added with addFlags here, so the NEW_TASK flag set earlier is kept.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            uri = Uri.fromFile(file)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        }
        return intent
    }

    fun createAudioIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Both extras travel with the value 0 under these literal keys; the receiving app decides
        // whether to read them.
        intent.putExtra("oneshot", 0)
        intent.putExtra("configchange", 0)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "audio/*")
        return intent
    }

    /**
     * Uses the same construction as the other document builders, with the type application/x-chm.
     */
    fun createChmIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // CATEGORY_DEFAULT is added here and in the other document and image builders, but not in
        // the generic, APK, audio and video ones.
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "application/x-chm")
        return intent
    }

    /**
     * Excel intent typed application/vnd.ms-excel; createOpenFileIntent routes both xls and xlsx
     * here.
     */
    fun createExcelIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "application/vnd.ms-excel")
        return intent
    }

    /**
     * @param filePath
     * @return
     * @usage:获取文件的扩展名
     */
    fun getFileExtension(filePath: String?): String {
        // Returns the lowercased text after the last dot of the final path segment. Null or empty
        // input, or a path without an extension, gives an empty string.
        var ext = ""
        if (TextUtils.isEmpty(filePath)) {
            return ""
        }
        // The dot only counts when it falls after the last separator. For example, /a.b/file has
        // its dot at index 2 and its slash at 4, so the result is empty, while /a/file.PDF gives
        // pdf.
        val findPeriod = filePath!!.lastIndexOf('.')
        val findSlash = filePath.lastIndexOf(File.separator)
        if (findPeriod != -1 && findSlash < findPeriod) {
            // A trailing dot, as in note., gives an empty extension. Locale.ROOT keeps the
            // lowercasing independent of the device locale.
            ext = filePath.substring(findPeriod + 1).lowercase(Locale.ROOT)
        }
        return ext
    }

    fun createImageIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "image/*")
        return intent
    }

    fun createPdfIntent(context: Context, file: File?): Intent {
        // The action string equals the value of Intent.ACTION_VIEW, so this intent behaves like
        // the other builders.
        val intent = Intent("android.intent.action.VIEW")
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "application/pdf")
        return intent
    }

    /**
     * PowerPoint intent typed application/vnd.ms-powerpoint, used for both ppt and pptx.
     */
    fun createPptIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "application/vnd.ms-powerpoint")
        return intent
    }

    /**
     * Plain-text intent, reached only for the txt extension.
     */
    fun createTextIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "text/plain")
        return intent
    }

    fun createVideoIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "video/*")
        return intent
    }

    /**
     * Word intent typed application/msword, used for both doc and docx.
     */
    fun createWordIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "application/msword")
        return intent
    }

    /**
     * Archive intent typed application/x-compress, used for both zip and rar.
     */
    fun createZipIntent(context: Context, file: File?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val uri: Uri
        val authority = context.packageName + ".fileprovider"
        uri = FileProvider.getUriForFile(context, authority, file!!)
        intent.setDataAndType(uri, "application/x-compress")
        return intent
    }


    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是amr类型文件
     */
    fun isAmr(filePath: String?): Boolean {
        // Null or empty paths return false before any parsing.
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isAmr = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // An empty extension leaves the result false; otherwise only an exact amr matches. For
            // example, VOICE.AMR lowercases to amr and passes.
            isAmr = ext == "amr"
        }
        return isAmr
    }


    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是apk文件
     */
    fun isApk(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isApk = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // The match is exact after lowercasing, so app.APK passes but app.apk.bak yields bak
            // and fails.
            isApk = ext == "apk"
        }
        return isApk
    }

    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是audio类型文件
     */
    fun isAudio(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isAudio = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Seven extensions count as audio, and amr is among them.
            isAudio = ext == "m4a" || ext == "mp3" || ext == "mid" || ext == "xmf"
                    || ext == "ogg" || ext == "wav" || ext == "amr"
        }
        return isAudio
    }


    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是chm类型文件
     */
    fun isChm(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isChm = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // help.chm matches, while help.chm.zip yields zip and does not.
            isChm = ext == "chm"
        }
        return isChm
    }


    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是word类型文件
     */
    fun isWord(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isWord = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Only doc and docx count; any other extension fails.
            isWord = ext == "doc" || ext == "docx"
        }
        return isWord
    }

    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是excel类型文件
     */
    fun isExcel(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isExcel = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Only xls and xlsx count; csv does not match.
            isExcel = ext == "xls" || ext == "xlsx"
        }
        return isExcel
    }

    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是图片类型文件
     */
    fun isImage(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isImage = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Six extensions count as images here, webp among them.
            isImage = ext == "jpg" || ext == "gif" || ext == "png"
                    || ext == "jpeg" || ext == "bmp" || ext == "webp"
        }
        return isImage
    }


    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是pdf类型文件
     */
    fun isPdf(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isPdf = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Only the exact extension pdf matches.
            isPdf = ext == "pdf"
        }
        return isPdf
    }

    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是ppt类型文件
     */
    fun isPpt(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isPpt = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Only ppt and pptx count.
            isPpt = ext == "ppt" || ext == "pptx"
        }
        return isPpt
    }

    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是txt类型文件
     */
    fun isText(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isText = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Only txt counts; log or md files fall past this check, and unless they are archives
            // they end at the generic intent.
            isText = ext == "txt"
        }
        return isText
    }


    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是视频类型文件
     */
    fun isVideo(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        val ext = getFileExtension(filePath)
        // MimeTypeMap returns null for an unknown or empty extension, so such files report false;
        // mp4 maps to video/mp4 and passes.
        var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        return isVideoMime(mimeType)
    }

    fun isVideoMime(mimeType: String?): Boolean {
        // A null MIME type makes the safe call yield null, which is not equal to true, so the
        // result is false.
        return mimeType?.startsWith("video/") == true
    }

    /**
     * @param filePath
     * @return
     * @usage:判断文件是否是压缩文件
     */
    fun isArchive(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) {
            return false
        }
        var isArchive = false
        val ext = getFileExtension(filePath)
        if (!TextUtils.isEmpty(ext)) {
            // Only zip and rar count; other archive extensions do not match.
            isArchive = ext == "zip" || ext == "rar"
        }
        return isArchive
    }

}
