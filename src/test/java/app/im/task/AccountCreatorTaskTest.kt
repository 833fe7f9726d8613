package app.im.task

import com.obrorio.well_message.bean.RegisterParBean
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountCreatorTaskTest : XmppTaskTest() {
    private fun register(account: String): Pair<Int, String> {
        val outcome = LinkedBlockingQueue<Pair<Int, String>>()
        AccountCreatorTask().startCheck("xmpp.example", RuntimeEnvironment.getApplication(), false,
            object : AccountCreatorTask.CreatorCallback {
                override fun createBean(form: o.a.b.a.a0.c.z.b) =
                    RegisterParBean(email = "$account@mail.example", name = "Dave", password = "dave-pw", account = account)

                override fun onFailure(code: Int, message: String, chain: Array<X509Certificate>?) {
                    outcome.add(code to message)
                }
            })
        return await { outcome.poll() }
    }

    @Test
    fun registersANewAccountAndRefusesItTwice() {
        assertEquals(0, register("dave").first)
        assertEquals("dave-pw", server.data.userByAccount("dave")!!["password"])
        assertEquals(400 to "账号已被注册", register("dave"))
    }
}
