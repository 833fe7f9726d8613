/*
 * Keeps one feature list per key in a concurrent map, where the key is the string form of the
 * session object's f(); a read returns whatever the last write stored under that key.
 */
package app.presence

import android.content.Context
import o.a.b.a.n_2
import o.a.b.a.z.b
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

/**
 * Stream features kept per account between connections (for pipelining).
 */
class StreamFeaturesCache(private val context: Context) : o.a.b.a.a0.c.n_2.e_2 {
    private val features = ConcurrentHashMap<String, ArrayList<b>>()

    /**
     * Null when nothing has been stored under this key yet.
     */
    override fun a(sessionObject: n_2): List<b>? = features[sessionObject.f().toString()]

    override fun b(sessionObject: n_2, features: ArrayList<b>) {
        // A later write under the same key replaces the earlier list.
        this.features[sessionObject.f().toString()] = features
    }
}
