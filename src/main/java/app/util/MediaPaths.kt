/*
 * Builds storage paths under the app's external files directory. Avatar and thumbnail paths are
 * absolute and end with a separator, while the images, videos and sounds getters return only bare
 * folder names. getFilePath groups files by login name and by the current year and month.
 */
package app.util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 媒体缓存目录。
 */
object MediaPaths {
    val instance get() = this
    @get:JvmName("thumbsPath")
    val thumbsPath get() = getThumbsPath()
    @get:JvmName("avatarsPath")
    val avatarsPath get() = getAvatarsPath()
    @get:JvmName("imagesDir")
    val imagesDir get() = getImagesDir()
    @get:JvmName("videosDir")
    val videosDir get() = getVideosDir()
    private const val avatars = "avatars"
    private const val thumbs = "thumbs"
    private const val images = "images"
    private const val videos = "videos"
    private const val sounds = "sounds"

    /**
     * Read again on every access; when external storage is not available the value is null and the
     * built paths start with the text "null".
     */
    private val externalFilesDir: File?
        get() = AppContext.instance.application.getExternalFilesDir(null)

    private val currentMonth: String
        get() = DateUtil.formatTime(
            DateUtil.getCurrentMillis(),
            SimpleDateFormat("yyyy-MM", Locale.getDefault())
        )

    fun getAvatarsPath(): String = (externalFilesDir.toString() + File.separator + avatars
            + File.separator)

    fun getThumbsPath(): String = (externalFilesDir.toString() + File.separator + thumbs
            + File.separator)

    fun getImagesDir(): String = images

    fun getVideosDir(): String = videos

    fun getSoundsDir(): String = sounds

    /**
     * No directory is created here; for example, login "u1" and file "a.jpg" give
     * <external>/u1/<yyyy-MM>/a.jpg, with the month in the default time zone.
     */
    fun getFilePath(loginName: String, filename: String?): String =
        (externalFilesDir.toString() + File.separator + loginName + File.separator
                + currentMonth + File.separator + filename)
}
