package com.obrorio.well_message.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.util.UpdateTask
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obrorio.well_message.R
import com.obrorio.well_message.im.service.ServiceTestBase
import com.obrorio.well_message.im.service.XMPPService
import com.obrorio.well_message.widget.X5
import com.smallbuer.jsbridge.core.BridgeTiny
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** MainActivity as LaunchActivity opens it (no stored user), and page calls sent as the page sends them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest : ServiceTestBase() {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var service: ServiceController<XMPPService>
    private val web: X5 get() = main.get().findViewById(R.id.webView)

    @After
    fun close() {
        main.pause().stop().destroy()
        service.destroy()
    }

    private fun openMain() {
        val app = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(XMPPService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, XMPPService::class.java), service.get().onBind(Intent()))
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The answer the bridge evaluated into the page, as the page's callback receives it. */
    private fun answer(): JsonObject {
        val js = shadowOf(web).lastEvaluatedJavascript
        val arg = js.removePrefix(BridgeTiny.RECEIVE_FUNCTION + "(").removeSuffix(");")
        val message = JsonParser.parseString(JsonParser.parseString(arg).asString).asJsonObject
        assertEquals("cb_1", message.get("responseId").asString)
        return JsonParser.parseString(message.get("responseData").asString).asJsonObject
    }

    @Test
    fun pageLoadsAndNetworkStatusAnswersIt() {
        openMain()
        assertEquals(UpdateTask.getDistIndexUrl(), shadowOf(web).lastLoadedUrl)
        web.dispatch("""{"handlerName":"get-network-status","data":"","callbackId":"cb_1"}""")
        val status = answer()
        assertEquals(0, status.get("Code").asInt)
        assertEquals("成功", status.get("Message").asString)
    }

    @Test
    fun missingFieldThrowsBeforeAnyAnswer() {
        openMain()
        // "password" is read with no check: the call throws and the page gets no answer.
        val msg = """{"handlerName":"login","data":{"username":"alice@xmpp.example"},"callbackId":"cb_1"}"""
        assertTrue(runCatching { web.dispatch(msg) }.exceptionOrNull() is NullPointerException)
    }
}
