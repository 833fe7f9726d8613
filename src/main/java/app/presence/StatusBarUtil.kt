/*
 * Adjusts an activity's status bar and related window state. setupStatusBarView removes the view
 * with id android.R.id.custom, turns off fitsSystemWindows on the content's child layouts, makes
 * the bar transparent and lays the window out beneath it, then pads one given view by the bar
 * height. Icon colour is switched by setStatusBarLight and setStatusBarDark. These set vendor
 * flags through reflection on Flyme or MIUI, and on API 23 and above they also set the standard
 * light-status-bar flag. The file also detects a navigation bar view and keeps a
 * navigationBarShown flag, which only updateNavigationBar writes.
 */
package app.presence

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.RequiresApi
import app.util.AppLogger
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * 状态栏工具类: 兼容多种设备
 * 支持即MIUI也支持FlymeOS以及Android23的状态栏字体颜色的修改
 * 支持android5.0以上版本的沉浸式状态栏修改
 */
object StatusBarUtil {

    fun setupStatusBarView(activity: Activity, view: View) {
        val activityWeakReference = WeakReference(activity)
        val window = activityWeakReference.get()!!.window
        val mDecorView = window.decorView as ViewGroup
        // 移除已添加的占位view
        val fakeStatusView = mDecorView.findViewById<View>(android.R.id.custom)
        // The view is removed only when the decor view actually holds one, so calling this again
        // does not fail.
        if (fakeStatusView != null) {
            mDecorView.removeView(fakeStatusView)
        }
        // Turning off fitsSystemWindows stops the content children from receiving inset padding.
        // Together with the fullscreen layout flags set next, the content draws behind the status
        // bar, and only the view passed in gets space back at 140.
        setChildrenFitsSystemWindows(activityWeakReference.get(), false)
        setTransparentStatusBar(activityWeakReference.get()!!)
        applyStatusBarPadding(activityWeakReference.get(),view)
    }


    /**
     * 通过系统资源获取状态栏高度
     * @param context the context
     * @return 状态栏高度(像素)
     */
    private fun getStatusBarHeight(context: Context?): Int {
        //获取status_bar_height资源的ID
        val resourceId = context!!.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource is missing, and getDimensionPixelSize(0) then
        // throws Resources.NotFoundException.
        return context.resources.getDimensionPixelSize(resourceId)
    }


    /**
     * view高度有效且没有顶部内边距时，把高度增加状态栏高度并增加同样的顶部内边距
     * @param context
     * @param view
     */
    fun applyStatusBarPadding(context: Context?, view: View) {
        val layoutParams = view.layoutParams
        AppLogger.log("view参数==null?：${layoutParams==null}")
        // height > 0 skips MATCH_PARENT (-1), WRAP_CONTENT (-2) and zero. The paddingTop == 0
        // check stops a second call from growing the view twice.
        if (layoutParams != null && layoutParams.height > 0 && view.paddingTop == 0) {
            AppLogger.log("view参数：${layoutParams.height}：${getStatusBarHeight(context)}")
            // The height grows by the bar height and the same amount goes into top padding; with a
            // 72 px bar, a 112 px toolbar becomes 184 px with 72 px of top padding.
            layoutParams.height += StatusBarUtil.getStatusBarHeight(context)
            // The top padding grows by the same amount as the height, so the view's content stays
            // in its original area below the bar.
            view.setPadding(
                view.paddingLeft, view.paddingTop + StatusBarUtil.getStatusBarHeight(
                    context
                ),
                view.paddingRight, view.paddingBottom
            )
        }
    }

    /**
     * 是否是Flyme4以上
     * @return
     */
    private fun isFlymeOs(): Boolean {
        val fingerprint = Build.FINGERPRINT
        // Matches "Flyme_OS_4" in the fingerprint or the incremental version, or a
        // case-insensitive "Flyme OS 4" or "Flyme OS 5" in the display id.
        return (fingerprint.contains("Flyme_OS_4")
                || Build.VERSION.INCREMENTAL.contains("Flyme_OS_4") || Pattern.compile(
            "Flyme OS [4|5]", Pattern.CASE_INSENSITIVE
        ).matcher(Build.DISPLAY).find())
    }

    /**
     * 判断是否为MIUI6以上
     * @return 是或不是
     */
    fun isMiuiOs(): Boolean {
        try {
            // Reads the hidden SystemProperties.get(String) through reflection.
            val clz = Class.forName("android.os.SystemProperties")
            val mtd = clz.getMethod("get", String::class.java)
            val miuiVersion = mtd.invoke(null, "ro.miui.ui.version.name") as String
            // Example: "V12" becomes "12", which gives 12, and the method returns true. A null
            // value or a remainder that is not a whole number throws, and the catch makes the
            // result false.
            val version = miuiVersion.replace("[vV]".toRegex(), "").toInt()
            return version >= 6
        } catch (e: Exception) {}
        return false
    }

    fun hasNavigationBar(activity: Activity): Boolean {
        // Only the direct children of the decor view are checked. The method returns true when one
        // of them has the resource entry name navigationBarBackground.
        val vp = activity.window.decorView as ViewGroup
        var id: Int
        for (i in 0 until vp.childCount) {
            vp.getChildAt(i).context.packageName
            // Children with id -1 (View.NO_ID) are skipped because they have no resource entry
            // name to look up.
            if (vp.getChildAt(i).id != -1) {
                id = vp.getChildAt(i).id
                val resourceEntryName = activity.resources.getResourceEntryName(id)
                if ("navigationBarBackground" == resourceEntryName) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 按系统类型修改状态栏字体及图标颜色
     *
     * @param window 需要设置的窗口
     * @param dark     状态栏字体是否为深色
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun applyStatusBarMode(window: Window, dark: Boolean) {
        // Flyme is checked before MIUI, so at most one vendor path runs. The API 23 flag at 234 is
        // applied in every case.
        if (isFlymeOs()) {
            setMeizuDarkIcon(window, dark) //设置魅族状态栏图标颜色
        } else if (isMiuiOs()) {
            setMiuiDarkIcon(window, dark) //设置小米状态栏图标颜色
        }
        setMarshmallowDarkIcon(window, dark) //设置6.0状态栏图标颜色
    }

    /**
     * 设置状态栏白色字体图标
     *
     * @param activity
     */
    fun setStatusBarLight(activity: Activity) {
        val window = WeakReference(activity).get()!!.window
        StatusBarUtil.applyStatusBarMode(window, false)
    }

    /**
     * 设置状态栏黑色字体图标
     *
     * @param activity
     */
    fun setStatusBarDark(activity: Activity) {
        val window = WeakReference(activity).get()!!.window
        StatusBarUtil.applyStatusBarMode(window, true)
    }

    /**
     * 设置MIUI状态栏字体图标颜色
     *
     * @param windows 需要设置的窗口
     * @param darkmode 是否为深色
     */
    private fun setMiuiDarkIcon(windows: Window, darkmode: Boolean) {
        val clazz = windows.javaClass
        try {
            var darkModeFlag = 0
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            // The flag is read from a static field, so the argument passed to getInt is ignored.
            darkModeFlag = field.getInt(layoutParams)
            val extraFlagField = clazz.getMethod(
                "setExtraFlags",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            )
            // The second argument is the flag in both branches. The first is the flag when dark
            // and 0 when light.
            if (darkmode) {
                extraFlagField.invoke(windows, darkModeFlag, darkModeFlag)
            } else {
                extraFlagField.invoke(windows, 0, darkModeFlag)
            }
        } catch (e: Exception) {
            Log.e("StatusBar", "darkIcon: failed")
        }
    }

    /**
     * 设置魅族状态栏图标颜色
     *
     * @param window 需要设置的窗口
     * @param dark    是否把状态栏文字及图标颜色设置为深色
     */
    private fun setMeizuDarkIcon(window: Window, dark: Boolean) {
        try {
            val lp = window.attributes
            val darkFlag = WindowManager.LayoutParams::class.java
                .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
            val meizuFlags = WindowManager.LayoutParams::class.java
                .getDeclaredField("meizuFlags")
            darkFlag.isAccessible = true
            meizuFlags.isAccessible = true
            // The constant is static, hence the null receiver. The per-window bits come from the
            // window's current attributes.
            val bit = darkFlag.getInt(null)
            var value = meizuFlags.getInt(lp)
            value = if (dark) {
                value or bit
            } else {
                value and bit.inv()
            }
            meizuFlags.setInt(lp, value)
            // The attributes are assigned back so that the window applies the changed meizuFlags.
            window.attributes = lp
        } catch (e: Exception) {
            Log.e("StatusBar", "darkIcon: failed")
        }
    }

    /**
     * 设置android6.0的状态栏字体图标颜色
     *
     * @param window
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun setMarshmallowDarkIcon(window: Window, dark: Boolean) {
        // The runtime check makes this a no-op below API 23, whatever the annotation says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) run {
            val decorView = window.decorView
            var vis = decorView.systemUiVisibility
            if (dark) {
                // The light-status-bar flag produces dark icons. Only that bit is set or cleared,
                // and the other visibility bits are kept.
                vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                vis = vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            decorView.systemUiVisibility = vis
        }
    }

    /**
     * 设置透明状态栏
     * 5.0以上全透明，以下为半透明
     *
     * @param activity the activity
     */
    fun setTransparentStatusBar(activity: Activity) {
        val window = WeakReference(activity).get()!!.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
            // This replaces all the visibility bits, which clears any light-status-bar flag set
            // earlier. Set the icon colour after calling this, not before.
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
        } else {
            // Below Lollipop, the bar is made translucent rather than given a colour.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }

    /**
     * 设置内容区域中各个ViewGroup子view的fitsSystemWindows及clipToPadding
     *
     * @param activity 需要设置的activity
     * @param fitSystemWindows 是否适配系统窗口
     */
    private fun setChildrenFitsSystemWindows(activity: Activity?, fitSystemWindows: Boolean) {
        // Only the direct children of the content frame that are ViewGroups are changed. Deeper
        // views keep their own settings.
        val parent: ViewGroup = WeakReference(activity).get()!!.findViewById(android.R.id.content)
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val childView = parent.getChildAt(i)
            if (childView is ViewGroup) {
                childView.fitsSystemWindows = fitSystemWindows
                // 设置内容布局是否考虑到padding
                childView.clipToPadding = fitSystemWindows
            }
        }
    }

    // 空实现
    fun setDarkMode(dark: Boolean?) {}

    /** Whether the window last reported a navigation bar (LaunchActivity passes hasNavigationBar). */
    var navigationBarShown = false
        private set

    /**
     * This is the only way to change navigationBarShown, because its setter is private.
     */
    fun updateNavigationBar(shown: Boolean) {
        navigationBarShown = shown
    }
}
