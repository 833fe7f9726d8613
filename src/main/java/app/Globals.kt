package app

import android.app.Application
import app.util.AppContext

/** The Application, as `app.application`. */
val application: Application get() = AppContext.context
