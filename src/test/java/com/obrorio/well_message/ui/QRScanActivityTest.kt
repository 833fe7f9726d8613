/*
 * Opens QRScanActivity the way a page would. A callback is registered on the class, a plain
 * activity launches the screen, and the started intent builds it. One test feeds a generated QR
 * frame straight to scan and expects Code 0 with the encoded text. The other presses back and
 * expects Code 410.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRScanActivityTest {
    private fun scanScreen(answer: (String) -> Unit): QRScanActivity {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Registered before launch; the callback is held by the class, not by the screen instance.
        QRScanActivity.registerCallback { answer(it) }
        QRScanActivity.launch(page)
        return Robolectric.buildActivity(QRScanActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    }

    @Test
    fun scannedCodeAnswersItsText() {
        val matrix = QRCodeWriter().encode("https://chat.test/join/42", BarcodeFormat.QR_CODE, 200, 200)
        val frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // Each matrix bit maps to one pixel: set bits become black, the rest white.
        for (x in 0 until 200) for (y in 0 until 200) frame.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        var answer: String? = null
        val screen = scanScreen { answer = it }
        // scan is called directly with the frame instead of waiting for camera frames.
        screen.scan(frame)
        val json = JsonParser.parseString(answer).asJsonObject
        assertEquals(0, json["Code"].asInt)
        assertEquals("https://chat.test/join/42", json["Data"].asString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backAnswersCancelled() {
        var answer: String? = null
        scanScreen { answer = it }.onBackPressed()
        assertTrue(answer!!.startsWith("""{"Code":410"""))
    }
}
