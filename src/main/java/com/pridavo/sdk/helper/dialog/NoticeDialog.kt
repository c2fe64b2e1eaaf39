/*
 * Shows either an update prompt or an HTML notice on the current activity, with texts looked up
 * through MetaDataReader.getResourceString. Callers build it with the text and the mandatory flag,
 * may chain setUrl or setIntent, and then call show(). In update mode the OK button starts the
 * stored intent, or a VIEW intent for url. When mandatory is true, the button that would close the
 * dialog is left out.
 */
package com.pridavo.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.helper.MetaDataReader
import io.github.aakira.napier.Napier

class NoticeDialog(text: String, val mandatory: Boolean) {

    var text: String

    @JvmField
    var url: String? = null
    @JvmField
    var intent: Intent? = null
    @JvmField
    var showUpdate: Boolean = false

    init {
        this.text = text
    }

    fun setUrl(url: String) : NoticeDialog {
        this.url = url
        return this
    }

    fun setIntent(i: Intent): NoticeDialog {
        // Only setIntent switches show() into update mode, and setUrl alone does not.
        showUpdate = true
        intent = i
        return this
    }

    companion object {
        private fun openIntent(notice: NoticeDialog, dialog: DialogInterface, arg: Int) {
            val i: Intent
            // A set intent takes precedence over url.
            if (notice.intent == null) {
                i = Intent(Intent.ACTION_VIEW, Uri.parse(notice.url))
            } else {
                i = notice.intent!!
            }
            try {
                AppContext.currentActivity!!.startActivity(i)
            } catch (e: Throwable) {
                Napier.e(e) { "NoticeDialog startActivity error" }
            }
        }
    }

    fun show() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(AppContext.currentActivity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
        val il: MetaDataReader = MetaDataReader
        // This is the default title, which update mode replaces just below.
        builder.setTitle(il.getResourceString(AppContext.currentActivity!!, "stardust_res_text_ui_notice_title"))

        if (showUpdate) {
            builder.setTitle(il.getResourceString(AppContext.currentActivity!!, "stardust_res_text_ui_update_title"))
            builder.setMessage(il.getResourceString(AppContext.currentActivity!!, "stardust_res_text_ui_update_content"))
            if (!mandatory) {
                builder.setNegativeButton(
                    il.getResourceString(AppContext.currentActivity!!, "stardust_res_text_ui_button_cancel")) { dialog: DialogInterface, arg ->
                    dialog.dismiss()
                }
            }
            builder.setPositiveButton(il.getResourceString(AppContext.currentActivity!!,"stardust_res_text_ui_button_ok")) { dialog: DialogInterface, arg ->
                openIntent(this, dialog, arg)
            }
        } else {
            // Rewrites right alignment to end alignment, so "text-align : right" becomes
            // "text-align:end".
            val text = this.text.replace("text-align\\s*:\\s*right".toRegex(), "text-align:end")
            builder.setMessage(
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    Html.fromHtml(text)
                }
            )
            // A mandatory notice gets no button at all, and since it is also non-cancelable it
            // cannot be closed from the dialog.
            if (!mandatory) {
                builder.setPositiveButton(
                    il.getResourceString(AppContext.currentActivity!!, "stardust_res_text_ui_button_ok")) { dialog: DialogInterface, arg ->
                    dialog.dismiss()
                }
            }
        }
        val dialog = builder.create()
        // Back presses and outside taps are ignored in both modes.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false);
        if (!AppContext.currentActivity!!.isFinishing) {
            dialog.show()
        }
    }
}
