package com.pridavo.sdk.helper.dialog

import android.app.ProgressDialog
import com.pridavo.sdk.common.AppContext

/**
 * The loading dialog shown while a charge, transfer or ad load runs. Not cancelable; it is closed
 * only through [dismiss]. Call on the main thread.
 */
@Suppress("DEPRECATION")
class LoadingDialog {
    private val dialog = ProgressDialog(AppContext.currentActivity!!, android.R.style.Theme_Material_Light_Dialog_Alert).apply {
        isIndeterminate = true
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun setMessage(message: String?) {
        dialog.setMessage(message)
    }

    fun show() {
        if (!AppContext.currentActivity!!.isFinishing) {
            dialog.show()
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
