/*
 * Shows a bottom-anchored login dialog that makes one button visible and styled per requested
 * LoginType, next to links for the user agreement and privacy policy. A click goes through
 * onLoginButtonClick, which invokes fn with that type and closes the dialog only when the consent
 * checkbox is ticked; otherwise a toast appears and the dialog stays open. Every layout, view,
 * drawable and string is looked up by name through MetaDataReader against
 * AppContext.currentActivity, which must be non-null throughout.
 */
@file:JvmName("LoginButtonDialog")

package com.pridavo.sdk.business.login1

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.helper.MetaDataReader
import io.github.aakira.napier.Napier

fun showLoginButtons(types: List<LoginType>, fn: (LoginType) -> Unit) {
    Napier.d { "showLoginButtonListDialog, type - $types" }

    val mask = Dialog(AppContext.currentActivity!!)
    val inflater = LayoutInflater.from(AppContext.currentActivity!!)
    val dialogView =
        inflater.inflate(
            MetaDataReader.getLayoutId(AppContext.currentActivity!!, "stardust_res_login_dialog"),
            null
        )

    val checkbox = dialogView.findViewById<CheckBox>(
        MetaDataReader.getViewId(AppContext.currentActivity!!, "stardust_res_login_cb")
    )
    val agreement =
        dialogView.findViewById<TextView>(
            MetaDataReader.getViewId(AppContext.currentActivity!!, "stardust_res_login_text_agreement")
        )
    val privacy =
        dialogView.findViewById<TextView>(
            MetaDataReader.getViewId(AppContext.currentActivity!!, "stardust_res_login_text_privacy")
        )
    // Opens the user agreement URL in any app that handles ACTION_VIEW.
    val openUserAgreement =
        { _: View ->
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(Stardust_SDK.getUserURL())
            )
            try {
                // Failures, such as no app able to open the URL, are swallowed and leave the
                // dialog unchanged.
                AppContext.currentActivity!!.startActivity(intent)
            } catch (e: Throwable) {

            }
            Unit
        }
    agreement.setOnClickListener(openUserAgreement)

    val openPrivacyPolicy =
        { _: View ->
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(Stardust_SDK.getPrivacyURL())
            )
            try {
                // Same silent handling as the agreement link.
                AppContext.currentActivity!!.startActivity(intent)
            } catch (e: Throwable) {

            }
            Unit
        }
    privacy.setOnClickListener(openPrivacyPolicy)


    // The view id name is built from the type's string form, so a type printing as fb looks up
    // stardust_res_login_button_fb.
    types.forEach { type ->
        val button = (dialogView.findViewById<View>(
            MetaDataReader.getViewId(AppContext.currentActivity!!, "stardust_res_login_button_$type")
        ))
        // Types with no matching view in the layout are skipped, so they get neither a button nor
        // a click handler.
        if (button != null) {
            button.visibility = View.VISIBLE
            when (type) {
                LoginType.huawei -> {
                    // Huawei sets the image on a separate ImageView rather than on the button
                    // background.
                    dialogView.findViewById<ImageView>(
                        MetaDataReader.getViewId(
                            AppContext.currentActivity!!,
                            "flow_998_res_login_button_huawei_res"
                        )
                    )
                        .setImageResource(
                            MetaDataReader.getDrawableId(
                                AppContext.currentActivity!!,
                                "stardust_res_login_btn_huawei"
                            )
                        )
                }
                LoginType.fb -> {
                    button!!.setBackgroundResource(
                        MetaDataReader.getDrawableId(AppContext.currentActivity!!, "stardust_res_login_btn_fb")
                    )
                }
                LoginType.gp -> {
                    button!!.setBackgroundResource(
                        MetaDataReader.getDrawableId(AppContext.currentActivity!!, "stardust_res_login_btn_gp")
                    )
                }
                LoginType.gg -> {
                    button!!.setBackgroundResource(
                        MetaDataReader.getDrawableId(AppContext.currentActivity!!, "stardust_res_login_btn_gg")
                    )
                }
                // Guest keeps the layout's own look.
                LoginType.guest -> { // no handle

                }
                else -> {
                    // Such types are still shown and clickable, only unstyled.
                    Napier.e { "showLoginButtonsDialog type not support set background type=$type" }
                }
            }
            // Each click carries its own type, and the checkbox is read at click time rather than
            // when the dialog is built.
            button.setOnClickListener { view -> onLoginButtonClick(checkbox, fn, type, mask, view) }
        }
    }


    mask.setContentView(dialogView)
    val windowParams = dialogView.getLayoutParams()
    // Stretches the content to the full screen width in pixels, read after setContentView has
    // attached the view.
    windowParams.width = AppContext.currentActivity!!.getResources().getDisplayMetrics().widthPixels
    dialogView.setLayoutParams(windowParams)
    val windowLP = mask.getWindow()
    windowLP?.setGravity(Gravity.BOTTOM)
    mask.show()
    // Set after show; the transparent background and zero dim leave the activity behind fully
    // visible.
    mask.getWindow()
        ?.setBackgroundDrawableResource(android.R.color.transparent)
    mask.getWindow()?.setDimAmount(0f)
    // Neither outside touches nor back close the dialog, so the only way out is a consented button
    // click.
    mask.setCanceledOnTouchOutside(false)
    mask.setCancelable(false)
}

private fun onLoginButtonClick(
    checkbox: CheckBox,
    fn: (LoginType) -> Unit,
    type: LoginType,
    mask: Dialog,
    view: View
) {
    // Without consent the click only shows a toast, built as the tips text, a space, the agreement
    // label, '&' and the privacy label.
    if (!checkbox.isChecked) {
        val tips =
            StringBuilder("").append(
                MetaDataReader.getString(
                    AppContext.currentActivity!!,
                    "stardust_res_text_ui_login_confirm_tips"
                )
            )
                .append(' ').append(
                    MetaDataReader.getString(
                        AppContext.currentActivity!!,
                        "stardust_res_text_ui_login_checkbox_user_agreement"
                    )
                )
                .append('&')
                .append(
                    MetaDataReader.getString(
                        AppContext.currentActivity!!,
                        "stardust_res_text_ui_login_checkbox_privacy_agreement"
                    )
                )
                .toString()
        Toast.makeText(
            AppContext.currentActivity!!,
            tips,
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    // fn runs before dismiss, so if fn throws, the dialog stays open.
    fn(type)
    mask.dismiss()
}
