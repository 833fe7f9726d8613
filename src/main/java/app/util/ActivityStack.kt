/*
 * Keeps a process-wide stack of live activities that callers push and remove, and reports the most
 * recently pushed one as the top. finishAll and exitApp use the same stack to finish every tracked
 * activity before the process ends. The top is only accurate if each push is later matched by a
 * removeActivity call.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack
import kotlin.system.exitProcess

/**
 * 对activity进行堆栈式管理的类
 *
 */
object ActivityStack {
    /**
     * 装载 activity 的栈
     */
    var activities = Stack<Activity>()
    /**
     * Returns the object itself, so callers can reach these functions through an instance
     * reference.
     */
    val instance get() = this
    /**
     * Renamed for the JVM because the default getter name would clash with getTopActivity().
     */
    @get:JvmName("topActivity")
    val topActivity get() = getTopActivity()

    /**
     * 添加指定的 activity 到集合中
     *
     * @param activity [Activity]
     */
    fun push(activity: Activity) {
        ActivityStack.activities.add(activity)
    }

    /**
     * 移除指定的 activity 从集合中
     *
     * @param activity [Activity]
     */
    fun removeActivity(activity: Activity?) {
        if (activity != null) {
            // Removes only the first equal entry, so an activity pushed twice still appears once
            // afterwards.
            ActivityStack.activities.remove(activity)
        }
    }

    /**
     * 获取并返回栈顶的 activity
     *
     * @return [Activity]
     */
    fun getTopActivity(): Activity? {
        // The last element is the latest push; an empty stack gives null.
        return ActivityStack.activities.lastOrNull()
    }

    /**
     * 关闭所有 activity
     */
    fun finishAll() {
        for (i in 0 until ActivityStack.activities.size) {
            if (null != ActivityStack.activities[i])
                ActivityStack.activities[i].finish()
        }
        // Cleared after finishing so a finished activity is never reported as the top.
        ActivityStack.activities.clear()
    }

    /**
     * 退出程序
     */
    fun exitApp(context: Context) {
        try {
            ActivityStack.finishAll()
            val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // runCatching discards any failure, such as a missing permission, so exitProcess(0)
            // still runs.
            runCatching { mActivityManager.killBackgroundProcesses(context.packageName) }
            exitProcess(0)
        } catch (e: Exception) {
            // ignore exception
        }

    }
}
