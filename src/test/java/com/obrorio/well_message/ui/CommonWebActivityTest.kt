/*
 * Binds a freshly created XMPPService, then opens CommonWebActivity with a call id, a page route
 * and one invited member. It then plays the page's select-userids message and checks that the
 * screen closes with OK and returns both the old and the new ids.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.util.UpdateTask
import app.util.UserProfileHolder
import com.obrorio.well_message.R
import com.obrorio.well_message.im.service.XMPPService
import com.obrorio.well_message.widget.X5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The call SDK's add-member screen: the page it names, and the ids the page selects as the screen's result. */
@RunWith(RobolectricTestRunner::class)
class CommonWebActivityTest {
    @Test
    fun selectedUsersAreAddedToTheInvitedAndReturned() {
        val app = RuntimeEnvironment.getApplication()
        UserProfileHolder.clearUserProfile() // no user: the page loads without a login
        val service = Robolectric.buildService(XMPPService::class.java).create()
        // MainActivity's bindService for XMPPService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, XMPPService::class.java), service.get().onBind(Intent()))
        val start = Intent(app, CommonWebActivity::class.java).putExtra("callId", "call-1")
            .putExtra("loadUrl", "#/call/add-member").putStringArrayListExtra("invitedMembers", arrayListOf("2"))
        val screen = Robolectric.buildActivity(CommonWebActivity::class.java, start).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = screen.findViewById<X5>(R.id.webView)
        // The route from loadUrl is appended to the dist index URL.
        assertEquals(UpdateTask.getDistIndexUrl() + "#/call/add-member", shadowOf(web).lastLoadedUrl)
        // This message comes from the page and has no callbackId, so nothing is answered back to
        // the page.
        web.dispatch("""{"handlerName":"select-userids","data":{"user_ids":["3"]}}""")
        // Idling lets the handled message take effect before isFinishing and the result are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The ids already invited come first, followed by the selected ones.
        assertEquals(arrayListOf("2", "3"), shadowOf(screen).resultIntent.getStringArrayListExtra("invited"))
        service.destroy()
    }
}
