/*
 * Drives the same launch as AppStartTest, but prints each step instead of asserting. It prints the
 * application class, the table list, and the launcher's toast. It then draws the decor view into a
 * bitmap saved as screen.png in the working directory. Finally it advances the main looper by 400
 * ms so that delayed work posted by the launch screen runs. tableNames, a top-level function here,
 * is also used by AppStartTest and reads sqlite_master through DatabaseManager.
 */
package com.obrorio.well_message

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.database.DatabaseManager
import com.obrorio.well_message.ui.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The README's start command: the Application from the manifest, then the launcher activity, as
 * Android starts them. Prints what happens and saves the screen to screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application created: ${APP::class.java.name} (${app.javaClass.simpleName}: APP with the device id a phone has)")
        println("Database tables: " + tableNames().joinToString())
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Runs the work that setup posted, so the toast and layout exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Launcher activity: ${launch.javaClass.simpleName}, message shown: ${ShadowToast.getTextOfLatestToast()}")
        val view = launch.window.decorView
        // A view that has not been laid out reports a width or height of 0, which createBitmap
        // rejects, so each side is raised to at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, so the file lands in the working directory of the test run; PNG is
        // lossless, so the quality argument of 100 has no effect.
        FileOutputStream("screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${File("screen.png").absolutePath}")
        println("Letting the launch screen's delayed exit run")
        // Advances the main looper's clock 400 ms and runs every task due by then; the last line
        // prints only if none of them threw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        println("The app is still running")
    }

}

/** The tables the app's database holds, as SQLite lists them. */
fun tableNames(): List<String> {
    // The !! fails the call if rawQuery returns null; the filter drops SQLite and Android
    // bookkeeping tables, and ordering by name keeps the list stable between runs.
    val cursor = DatabaseManager.rawQuery("select name from sqlite_master where type = 'table' and name not in ('android_metadata', 'sqlite_sequence') order by name", null)!!
    // generateSequence stops at the first null, which here is when moveToNext returns false; use
    // closes the cursor afterwards.
    return cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
