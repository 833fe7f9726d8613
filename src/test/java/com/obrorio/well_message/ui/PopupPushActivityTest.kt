/*
 * Checks that a push tap opens PopupPushActivity with title, summary, buddyId and type, and that
 * the activity then starts MainActivity with that buddyId and finishes itself.
 */
package com.obrorio.well_message.ui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PopupPushActivityTest {
    @Test
    fun pushTapOpensThatChatAndCloses() {
        val tap = Intent(RuntimeEnvironment.getApplication(), PopupPushActivity::class.java)
            .putExtra("title", "Bob").putExtra("summary", "hello").putExtra("buddyId", "12").putExtra("type", "chat")
        // create alone is enough, since both the start and the finish happen during onCreate.
        val popup = Robolectric.buildActivity(PopupPushActivity::class.java, tap).create().get()
        val started = shadowOf(popup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // buddyId passes through unchanged as the string 12.
        assertEquals("12", started.getStringExtra("buddyId"))
        assertTrue(popup.isFinishing)
    }
}
