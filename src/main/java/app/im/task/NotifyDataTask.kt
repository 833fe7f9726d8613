/*
 * Sends a data-notify query with one item per bean, carrying key and category, plus the content
 * when it is present.
 */
package app.im.task

import com.obrorio.well_message.bean.NotifyDataBean
import app.presence.IqRequests
import o.a.a.b
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.e_2
import o.a.b.a.z.d_2

class NotifyDataTask(private val jaxmpp: b, private val notifyData: List<NotifyDataBean>?) :
    ImTask {
    override fun run() {
        super.run()

        val iq = a.L()
        iq.K(e_2.set)
        val queryItem = IqRequests.buildQuery("sddz:data-notify")
        iq.i(queryItem)
        // A null list sends the query with no items. A null key or category is replaced by an
        // empty string, not left out.
        if (notifyData != null) {
            for (bean in notifyData) {
                val item = d_2.a("item")
                item.j("key", bean.key ?: "")
                item.j("category", bean.category ?: "")
                bean.content?.let {
                    item.p(it)
                }
                queryItem.i(item)
            }
        }
        // Only o.a.b.a.x.a is caught and printed; other exceptions reach the caller of run.
        try {
            jaxmpp.v(iq)
        } catch (e: o.a.b.a.x.a) {
            e.printStackTrace()
        }
    }

}
