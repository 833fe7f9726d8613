// Stands in for androidx.core.net's Uri.toFile() (core-ktx; androidx is not served here): the File
// of a file:// Uri.
package androidx.core.net

import android.net.Uri
import java.io.File

fun Uri.toFile(): File {
    require(scheme == "file") { "Uri lacks 'file' scheme: $this" }
    return File(requireNotNull(path) { "Uri path is null: $this" })
}
