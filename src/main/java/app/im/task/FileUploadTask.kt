/*
 * Requests an upload slot from an HTTP endpoint and leaves the transfer to Downloader.
 * requestUploadSlot builds a JSON body from the file's name and length, the content type and the
 * user's jid, then blocks the calling thread on a latch until one of the two callbacks counts it
 * down. It returns the slot built from the response, or null. uploadFile then passes such a slot
 * to Downloader.uploadFile unchanged.
 */
package app.im.task

import app.download.Downloader
import app.download.ProgressListener
import app.util.AppConfig
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.obrorio.well_message.bean.UploadBean
import com.obrorio.well_message.bean.UploadResponseBean
import java.io.File
import java.util.concurrent.CountDownLatch

class FileUploadTask(httpFileUploadModule : o.a.b.a.a0.c.t.a) : ImTask {

    override fun run() {
        super.run()
    }

    /**
     * Returns null when the b override fires or the response cannot be parsed, since slot stays
     * unset in both cases.
     */
    fun requestUploadSlot(contentType: String, path: String) : o.a.b.a.a0.c.t.a.a_2 ? {
        // blocks until the slot request has been answered
        val countDownLatch = CountDownLatch(1)
        val file  = File(path)
        var slot : o.a.b.a.a0.c.t.a.a_2 ? = null
        val url = "${AppConfig.instance.protocol}${AppConfig.instance.host}:8028/dg/s/tigHfuSlots"
        val params = HashMap<String, Any>()
        val list = ArrayList< UploadBean>()
        // A null user profile throws here, before any request is made; a missing file gives length
        // 0.
        val bean  = UploadBean(UserProfileHolder.instance.userProfile!!.jid,file.name,file.length().toString(),"chat.example",contentType)
        list.add(bean)
        // The body is {"added": [bean]}, a one-element list.
        params["added"] = list
        g.h.a.a.l<String>(url)
            .upJson_2(Gson().toJson(params))
            .execute(object : g.h.a.d.d_2() {
                override fun c(response: g.h.a.j.e_2<String>) {
                    try {
                        val uploadResponseBean = Gson().fromJson(response.a(), UploadResponseBean::class.java)

                        // With jid "u1", data[0] "abc" and time 1000, put is
                        // <protocol>chat.example:8028/upload/u1/abc/1000 and get is
                        // .../upload/abc/1000. Unreadable data or an empty data list leaves no slot.
                        val put =  "${AppConfig.instance.protocol}${"chat.example"}:8028/upload/"+ "${UserProfileHolder.instance.userProfile!!.jid}/${uploadResponseBean.Data[0]}/${System.currentTimeMillis()}"
                        val headers = mutableMapOf<String, String>()
                        val get =    "${AppConfig.instance.protocol}${"chat.example"}:8028/upload/${uploadResponseBean.Data[0]}/${System.currentTimeMillis()}"
                        slot = o.a.b.a.a0.c.t.a.a_2(put,headers,get)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Counted down after the try so the waiting caller is released even when
                    // parsing fails.
                    countDownLatch.countDown()
                }

                override fun b(response: g.h.a.j.e_2<String>) {
                    super.b(response)
                    // Releases the latch with slot still null.
                    countDownLatch.countDown()
                }

            })

        countDownLatch.await()
        return  slot

    }

    /**
     * The result is Downloader.uploadFile's own; listener may be null.
     */
    fun uploadFile(slot: o.a.b.a.a0.c.t.a.a_2, contentType: String, path: File, listener: ProgressListener?) : Boolean {
        return Downloader.uploadFile(slot,contentType,path,listener)
    }





}
