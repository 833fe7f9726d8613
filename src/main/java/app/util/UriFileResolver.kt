/*
 * Turns a content or file Uri into a java.io.File that the rest of the app can read directly.
 * resolveFile picks the strategy by API level: from Android Q on it copies the content into the
 * external cache directory, and below Q it tries to recover the real on-disk path. The legacy path
 * first matches FileProvider-style prefixes, then dispatches on scheme and document authority,
 * querying the MediaStore DATA column through queryFilePath where a provider can supply one.
 * Downloads that yield no path fall back to DownloadsHelper.
 */
package app.util

import android.content.ContentResolver
import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import androidx.core.net.toFile
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

object UriFileResolver {
    /**
     * Returns the object itself, so instance and direct access are interchangeable.
     */
    val instance get() = this
    /**
     * Reads the DATA column of the first matching row; a null or empty cursor, a missing column,
     * or any exception (including a null DATA value rejected by the File constructor) yields null.
     */
    fun queryFilePath(
        context: Context,
        uri: Uri,
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): File? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Files.FileColumns.DATA),
                selection,
                selectionArgs,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                    if (index != -1) java.io.File(cursor.getString(index)) else null
                } else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only the Q+ branch creates a copy; on older versions callers get the provider's own file, or
     * null if no path is found.
     */
    fun resolveFile(context: Context, uri: Uri) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) copyContentToCache(context, uri)
        else resolveLegacyPath(context, uri)

    fun resolveLegacyPath(context: Context, uri: Uri): File? {
        val authority = uri.authority
        val scheme = uri.scheme
        val path = uri.path

        // FileProvider style paths that map onto the external storage root
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && path != null) {
            val storagePath = Environment.getExternalStorageDirectory().absolutePath
            val pathSegments = arrayOf(
                "/external",
                "/external_path",
                "/external_files",
                "/raw$storagePath"
            )
            // The trailing slash keeps the prefixes apart, so "/external/" cannot match
            // "/external_files/x". Example with storage root /storage/emulated/0:
            // "/external_files/Download/a.pdf" becomes /storage/emulated/0/Download/a.pdf.
            for (segment in pathSegments) {
                if (path.startsWith("$segment/")) {
                    val file = java.io.File("$storagePath${path.replace(segment, "")}")
                    // A candidate is returned only if it exists; otherwise the scheme checks below
                    // still run.
                    if (file.exists()) return file
                }
            }
        }
        return when (scheme) {
            ContentResolver.SCHEME_FILE -> {
                // toFile requires the file scheme, which this branch guarantees.
                uri.toFile()
            }

            ContentResolver.SCHEME_CONTENT -> {
                when {
                    DocumentsContract.isDocumentUri(context, uri) -> {
                        when {
                            "com.android.externalstorage.documents" == authority -> {
                                val docId = DocumentsContract.getDocumentId(uri)
                                // Document ids look like "primary:Download/a.pdf": type is the
                                // part before the colon, and split[1] is the path within that
                                // volume.
                                val split = docId.split(":").toTypedArray()
                                val type = split[0]

                                return if ("primary".equals(type, ignoreCase = true)) {
                                    java.io.File(
                                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                                    )
                                } else {
                                    // find the mounted, non-emulated volume whose UUID matches the document's storage id
                                    val mStorageManager =
                                        context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                                    // StorageVolume's getters are reached through reflection on
                                    // getVolumeList; volumes not in state "mounted" or
                                    // "mounted_ro", and any volume that is both primary and
                                    // emulated, are skipped.
                                    val storageVolumeClazz =
                                        Class.forName("android.os.storage.StorageVolume")
                                    val getVolumeList =
                                        mStorageManager.javaClass.getMethod("getVolumeList")
                                    val getUuid = storageVolumeClazz.getMethod("getUuid")
                                    val getState = storageVolumeClazz.getMethod("getState")
                                    val getPath = storageVolumeClazz.getMethod("getPath")
                                    val isPrimary = storageVolumeClazz.getMethod("isPrimary")
                                    val isEmulated = storageVolumeClazz.getMethod("isEmulated")
                                    val result = getVolumeList.invoke(mStorageManager)
                                    val length = java.lang.reflect.Array.getLength(result)
                                    for (i in 0 until length) {
                                        val storageVolumeElement =
                                            java.lang.reflect.Array.get(result, i)
                                        if ((getState.invoke(storageVolumeElement) != "mounted" && getState.invoke(
                                                storageVolumeElement
                                            ) != "mounted_ro")
                                            || (isPrimary.invoke(storageVolumeElement) as Boolean && isEmulated.invoke(
                                                storageVolumeElement
                                            ) as Boolean)
                                        ) continue
                                        // The volume UUID is compared with the id prefix; for
                                        // "ABCD-1234:Music/x.mp3" the matching volume's path is
                                        // joined with Music/x.mp3, and if no volume matches the
                                        // result is null.
                                        val uuid = getUuid.invoke(storageVolumeElement) as String
                                        if (uuid == type) {
                                            return java.io.File(
                                                getPath.invoke(storageVolumeElement)
                                                    .toString() + "/" + split[1]
                                            )
                                        }
                                    }
                                    null
                                }
                            }

                            "com.android.providers.downloads.documents" == authority -> {
                                val id = DocumentsContract.getDocumentId(uri)
                                if (!TextUtils.isEmpty(id)) {
                                    // "raw:" ids carry the absolute path, so
                                    // "raw:/storage/emulated/0/Download/a.pdf" gives that file.
                                    if (id.startsWith("raw:")) {
                                        return java.io.File(id.replace("raw:", ""))
                                    }
                                    val contentUris = arrayOf(
                                        "content://downloads/public_downloads",
                                        "content://downloads/my_downloads"
                                    )
                                    for (contentUriPrefix in contentUris) {
                                        val contentUri = ContentUris.withAppendedId(
                                            Uri.parse(contentUriPrefix),
                                            id.toLong()
                                        )
                                        try {
                                            val file = queryFilePath(context, contentUri)
                                            if (file != null) return file
                                        } catch (_: Exception) {
                                        }
                                    }
                                    // When neither provider table gives a path, DownloadsHelper
                                    // supplies the file; a non-null result has its absolute path
                                    // recorded for this uri.
                                    val download =
                                        DownloadsHelper.findDownloadFile(context, uri)
                                    val file =
                                        DownloadsHelper.merge(download, DownloadsHelper.cacheDir(context))
                                    if (file!=null)
                                        DownloadsHelper.recordPath(context, uri, file.absolutePath)
                                    return file
                                }
                            }

                            "com.android.providers.media.documents" == authority -> {
                                // Ids like "image:123" select the matching media table and look up
                                // row _ID 123; any other type returns null.
                                val split = DocumentsContract.getDocumentId(uri)
                                    .split(":").toTypedArray()
                                val type = split[0]
                                val contentUri = when (type) {
                                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                    else -> return null
                                }
                                return queryFilePath(
                                    context, contentUri,
                                    MediaStore.Files.FileColumns._ID + "=?", arrayOf(split[1])
                                )
                            }
                        }
                        // A document uri from any other authority, or a download document with an
                        // empty id, ends here with null.
                        return null
                    }

                    // Plain content uris that are not documents are asked for their DATA column
                    // directly.
                    ContentResolver.SCHEME_CONTENT == uri.scheme -> {
                        queryFilePath(context, uri)
                    }

                    else -> null
                }
            }

            else -> null
        }
    }

    // Copies content uris into the external cache dir, since direct paths are unusable on Android Q+
    @RequiresApi(Build.VERSION_CODES.Q)
    fun copyContentToCache(context: Context, uri: Uri): File? {
        // A file uri is returned as its own File with no copy; requireNotNull throws if the uri
        // has no path.
        val dstFile: File? = when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> {
                val path = requireNotNull(uri.path)
                File(path)
            }

            ContentResolver.SCHEME_CONTENT -> {
                val contentResolver = context.contentResolver
                val cursor = contentResolver.query(uri, null, null, null, null)
                // The display name is preferred; without a row, a name is built from the current
                // millis, a random number in 0..9998 and the extension for the uri's MIME type.
                val fileName: String = (if (cursor != null && cursor.moveToFirst()) {
                    (cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
                } else null) ?: ("${System.currentTimeMillis()}" + Random.nextInt(0, 9999) + "." + MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(contentResolver.getType(uri)))
                cursor?.close()

                // A null input stream from the resolver makes the whole result null.
                contentResolver.openInputStream(uri)?.let {
                    val cacheDir = context.externalCacheDir!!
                    // File(fileName).name keeps only the last path segment, and the
                    // canonical-parent check below rejects any name that would still land outside
                    // the cache dir, closing the stream and returning null.
                    val file = File(cacheDir, File(fileName).name)
                    if (file.canonicalFile.parentFile != cacheDir.canonicalFile) {
                        it.close()
                        return@let null
                    }
                    // FileOutputStream truncates, so a second copy with the same display name
                    // replaces the earlier one.
                    it.use { input -> FileOutputStream(file).use { fos -> FileUtils.copy(input, fos) } }
                    file
                }
            }
            else -> {
                null
            }
        }

        return dstFile
    }
}
