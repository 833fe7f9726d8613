/*
 * Starts a bare service with Robolectric and lets NotificationHelper put it in the foreground
 * under id 7. The posted notification is read through shadows to check its text and that its tap
 * intent targets MainActivity. Stopping must leave the NotificationManager with no notifications.
 */
package app.util

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.obrorio.well_message.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationHelperTest {
    /**
     * An empty service; it only gives the helper a real Service to start and stop in the
     * foreground.
     */
    class MessageService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    @Test
    fun foregroundNoticeOpensTheMainScreenAndStopClearsIt() {
        AppContext.context = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(MessageService::class.java)
        NotificationHelper.startForegroundNotice(service, 7)

        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("正在为您接收消息...", shadowOf(notice).contentText)
        // The contentIntent is a PendingIntent whose shadow keeps the Intent it was built from;
        // that Intent's component names the activity a tap opens.
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)

        NotificationHelper.stopForegroundNotice(service)
        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }
}
