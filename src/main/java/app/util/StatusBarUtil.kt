/*
 * Reads and sets the status bar's height and color for an Activity. On API 21 and up the color is
 * written straight to the window. On API 19 and 20 the status bar is made translucent, a colored
 * view of status bar height is added to the decor view, and the content's children are set to fit
 * system windows so they sit below it. Below API 19 setting a color does nothing, and both paths
 * darken the color with blendColor first.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorInt
import java.lang.ref.WeakReference

/**
 * 状态栏工具
 *
 */
object StatusBarUtil {
    /**
     * 获取状态栏高度
     * @param context
     * 上下文
     * @return 状态栏高度
     */
    fun getStatusBarHeight(context: Context?): Int {
        // getIdentifier returns 0 when the dimension is missing, and getDimensionPixelSize then
        // throws; a null context throws at the !! before that.
        val resourceId = context!!.resources.getIdentifier("status_bar_height", "dimen", "android")
        return context.resources.getDimensionPixelSize(resourceId)
    }

    /**
     * 获取状态栏背景颜色
     * @param activity
     * 当前Activity
     * @return 状态栏颜色
     */
    fun getStatusBarColor(activity: Activity): Int {
        val activityGet = WeakReference<Activity>(activity).get()!!
        return activityGet.window.statusBarColor
    }

    /**
     * 设置状态栏颜色
     * @param activity
     * 当前Activity
     * @param color
     * 颜色
     */
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
        val activityGet = WeakReference<Activity>(activity).get()!!
        // Alpha 0 makes blendColor return the color unchanged.
        setStatusBarColorWithAlpha(activityGet, color, 0)
    }

    /**
     * 设置状态栏颜色（带透明度）
     * @param activity
     * 当前Activity
     * @param color
     * 颜色
     * @param statusBarAlpha
     * 透明度
     */
    fun setStatusBarColorWithAlpha(activity: Activity, @ColorInt color: Int, statusBarAlpha: Int) {
        val activityWeakReference = WeakReference<Activity>(activity)
        val activityGet = activityWeakReference.get()!!
        val window = activityGet.window
        if (Build.VERSION.SDK_INT >= 21) {
            // The window paints statusBarColor only when the translucent flag is cleared and
            // system bar backgrounds are drawn, so both flags are set before the color.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = blendColor(color, statusBarAlpha)
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addStatusBarView(window.decorView as ViewGroup, color, statusBarAlpha)
            // Without this the content would lay out under the translucent bar and the added
            // colored view.
            setContentFitsSystemWindows(activityWeakReference.get(), true)
        }
    }

    /**
     * 设置内容布局是否适配系统窗口
     * @param activity
     * 当前Activity
     * @param fitSystemWindows
     * 是否适配系统窗口
     */
    fun setContentFitsSystemWindows(activity: Activity?, fitSystemWindows: Boolean) {
        val activityGet = WeakReference<Activity>(activity).get()!!
        val contentFrameLayout = activityGet.findViewById<ViewGroup>(android.R.id.content)
        val childCount = contentFrameLayout.childCount
        // Only direct ViewGroup children of the content frame change, and clipToPadding follows
        // the same flag.
        for (i in 0 until childCount) {
            val childAt = contentFrameLayout.getChildAt(i)
            if (childAt is ViewGroup) {
                childAt.fitsSystemWindows = fitSystemWindows
                childAt.clipToPadding = fitSystemWindows
            }
        }
    }

    /**
     * 添加状态栏View
     * @param decorViewGroup
     * DecorViewGroup
     * @param color
     * 颜色
     * @param statusBarAlpha
     * 透明度
     */
    private fun addStatusBarView(decorViewGroup: ViewGroup, @ColorInt color: Int, statusBarAlpha: Int) {
        if (Build.VERSION.SDK_INT >= 19) {
            val blendColor = blendColor(color, statusBarAlpha)
            // The view is found by the fixed android.R.id.custom id, so repeated calls recolor one
            // view instead of stacking new ones.
            var fakeStatusBarView = decorViewGroup.findViewById<View>(android.R.id.custom)
            if (fakeStatusBarView == null) {
                // A blended color of 0 is fully transparent, so no view is added when none exists
                // yet.
                if (blendColor != 0) {
                    fakeStatusBarView = View(decorViewGroup.context)
                    fakeStatusBarView.id = android.R.id.custom
                    val layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getStatusBarHeight(decorViewGroup.context)
                    )
                    decorViewGroup.addView(fakeStatusBarView, layoutParams)
                } else return
            }
            if (fakeStatusBarView != null) {
                fakeStatusBarView.setBackgroundColor(blendColor)
            }
        }
    }

    /**
     * 根据透明度混合颜色
     * @param color
     * 颜色
     * @param statusBarAlpha
     * 透明度
     * @return 混合颜色
     */
    fun blendColor(@ColorInt color: Int, statusBarAlpha: Int): Int {
        // Alpha 0 returns the input as is, keeping its own alpha byte; other values give an opaque
        // result.
        if (statusBarAlpha == 0) {
            return color
        }
        // Each channel is scaled by f toward black and rounded: alpha 51 gives f = 0.8, so red 200
        // becomes 160, and alpha 255 gives black.
        val f = 1 - statusBarAlpha / 255.0f
        var red = (color shr 16 and 0xff).toFloat()
        var green = (color shr 8 and 0xff).toFloat()
        var blue = (color and 0xff).toFloat()
        red = (red * f + 0.5).toInt().toFloat()
        green = (green * f + 0.5).toInt().toFloat()
        blue = (blue * f + 0.5).toInt().toFloat()
        // The input's alpha byte is dropped, and -0x1000000 sets the result's alpha to 0xFF.
        return red.toInt() shl 16 or (green.toInt() shl 8) or (blue.toInt() shl 0) or -0x1000000
    }
}
