/*
 * Adds and removes views through the window manager of the application context, which is looked up
 * afresh on every call; the single manager is created lazily on first use. OnePixel carries the
 * layout for a 1×1 overlay and picks the window type by API level.
 */
package com.obrorio.well_message.utils

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.util.AppContext

/**
 * Adds and removes overlay views (XMPPService's one-pixel keep-alive window).
 */
class FloatingManager private constructor() {
    companion object {
        val instance: FloatingManager by lazy { FloatingManager() }
    }

    /**
     * This is a getter, not a stored field, so each add or remove fetches the service again.
     */
    private val windowManager: WindowManager
        get() = AppContext.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun addView(view: View, params: WindowManager.LayoutParams) = windowManager.addView(view, params)

    fun removeView(view: View) = windowManager.removeView(view)

    /** A 1×1 transparent overlay that takes no touch and no focus. */
    class OnePixel(context: Context) : View(context) {
        val params = WindowManager.LayoutParams().apply {
            width = 1
            height = 1
            gravity = Gravity.START or Gravity.TOP
            format = PixelFormat.TRANSPARENT
            // From API 26 onward, TYPE_APPLICATION_OVERLAY is the type apps use for overlays;
            // TYPE_PHONE is used below that level.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
    }
}
