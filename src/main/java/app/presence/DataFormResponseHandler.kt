/*
 * Abstract callback for a form submission reply. It casts the incoming packet, takes its sender
 * and any child marked as a result with the jabber:x:data namespace, and hands these to onResult.
 * Error and timeout callbacks forward to onError and onTimeout, which do nothing unless a subclass
 * overrides them.
 */
package app.presence

import o.a.b.a.a0.b.f_2
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.d_2
import o.a.b.a.c_2

/**
 * 表单提交返回处理
 */
abstract class DataFormResponseHandler : c_2 {
    var response: a? = null

    @Throws(o.a.b.a.x.a::class)
    override fun a(packet: d_2?) {
        // A null packet, or one of another type, makes this cast throw before onResult runs.
        response = packet as a
        var dataForm: f_2? = null
        val from = response!!.C().toString()
        // to and id are always passed to onResult as empty strings.
        val to = ""
        val id = ""
        val children = response!!.M()?.g()?.d()
        if (children != null) {
            for (d in children) {
                // A later matching child replaces an earlier one, so the last match wins; with no
                // match, onResult gets null.
                if ("result" == d.a("type")) {
                    if ("jabber:x:data" == d.a("xmlns")) {
                        dataForm = f_2(d)
                    }
                }
            }
        }
        onResult(from, to, id, dataForm)
    }

    @Throws(o.a.b.a.x.a::class)
    abstract fun onResult(from: String?, to: String?, id: String?, df: f_2?)

    override fun b(stanza: d_2?, error: o.a.b.a.q.a?) = onError(stanza, error)

    override fun c() = onTimeout()

    open fun onError(responseStanza: d_2?, error: o.a.b.a.q.a?) {}

    open fun onTimeout() {}
}
