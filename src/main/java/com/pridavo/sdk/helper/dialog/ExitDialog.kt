/*
 * Asks the user to confirm leaving the app, on top of AppContext.currentActivity, with all texts
 * taken from ConfigLoader.resolveText. Confirming ends the whole process with status 0, and
 * cancelling only dismisses the dialog.
 */
package com.pridavo.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import com.pridavo.sdk.business.ConfigLoader
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.common.AppContext
import kotlin.system.exitProcess

class ExitDialog {
    fun showExitDialog(){
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(AppContext.currentActivity!!, android.R.style.Theme_Material_Light_Dialog_Alert)
        val il = ConfigLoader
        builder.setTitle(il.resolveText(ResultCode.UIExitTitle))
        builder.setMessage(il.resolveText(ResultCode.UIExitContent))
        val positiveMsg = il.resolveText(ResultCode.UIButtonOK)
        val cancelMsg = il.resolveText(ResultCode.UIButtonCancel)

        builder.setPositiveButton(positiveMsg) { di, _ ->
            exitProcess(0)
        }

        builder.setNegativeButton(cancelMsg) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        // Back presses and outside taps cannot close the dialog, so the user has to pick one of
        // the two buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false);
        // Nothing is shown while the activity is finishing.
        if (!AppContext.currentActivity!!.isFinishing) {
            dialog.show()
        }
    }
}
