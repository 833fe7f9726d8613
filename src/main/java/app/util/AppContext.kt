/*
 * Holds the Application passed to setApplication; reading it before that call throws
 * UninitializedPropertyAccessException.
 */
package app.util

import android.app.Application

object AppContext {
    lateinit var context: Application
    val instance get() = this
    @get:JvmName("application")
    val application: Application get() = context

    fun setApplication(application: Application) {
        context = application
    }

    fun getApplication(): Application = context
}
