package app.util

import android.app.Application

object AppContext {
    lateinit var context: Application

}
