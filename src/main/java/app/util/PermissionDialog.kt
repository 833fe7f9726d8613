/*
 * Tells a web page over the JS bridge that a permission is unavailable, then shows the user a
 * dialog that can open this app's system settings page.
 */
package app.util

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction

object PermissionDialog {
    fun showPermissionDialog(detail: String,function: CallBackFunction?) {
        // The dialog is attached to whichever activity is on top at call time. detail is inserted
        // into the message text.
        // The page is told at once that the permission is missing.
        val bean = BaseJSBean<Any>()
        bean.code = 403
        bean.message = "权限不可用"
        // The 403 BaseJSBean is sent before the dialog is built, so the page receives it even when
        // there is no top activity and the method returns without a dialog; a null function skips
        // the callback.
        function?.onCallBack(Gson().toJson(bean))
        val alertDialog = AlertDialog.Builder(ActivityStack.getTopActivity() ?: return)
            .setTitle("权限不可用")
            .setMessage("您可以在应用设置-权限管理中允许使用${detail}权限，以获得更好的使用体验")
            .setPositiveButton(
                "去设置"
            ,GoToSettingsListener())
            .setNegativeButton("取消", DismissDialogListener())
            .setCancelable(true)
            .show()
    }
    private class GoToSettingsListener : DialogInterface.OnClickListener {
        override fun onClick(
            dialog: DialogInterface?,
            which: Int
        ) {
            val intent = Intent()
            // Opens this app's details page in system settings through whichever activity is on
            // top at click time; nothing happens if there is none.
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", app.application.packageName, null)
            val topActivity = ActivityStack.getTopActivity() ?: return
            topActivity.startActivity(intent)
        }
    }

    private class DismissDialogListener:
        DialogInterface.OnClickListener {
        override fun onClick(
            dialog: DialogInterface?,
            which: Int
        ) {
            dialog?.dismiss()
        }
    }
}
