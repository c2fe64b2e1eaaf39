/*
 * Shares a link or a local image through Facebook's share dialog or Messenger's message dialog and
 * reports the outcome as an int. The int is 1 on success and 0 on cancel, error or any thrown
 * exception. Content is built from the options, and the dialog's callback is registered on
 * CallbackManagerHolder's shared manager. The activity result must reach that manager for the
 * callback to fire.
 */
package com.pridavo.sdk.business.fb

import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.logger.Logger2
import com.pridavo.sdk.common.util.asStardustException

class FacebookSharer {

    fun share(viaMessenger: Boolean, options: Stardust_SocialShareOptions, callback: (result: Int) -> Unit) {
        try {
            // A non-empty url wins and imgPath is then ignored; for example, with both set a link
            // is shared. With neither set the call fails with "options invalid".
            val shareContent: ShareContent<*, *> = with(options) {
                when {
                    !url.isNullOrEmpty() -> ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(url))
                            .build()
                    imgPath.isNullOrEmpty() -> throw Exception("options invalid")
                    else -> run {
                        // The image is read as a bitmap from the local file path in imgPath.
                        val image = BitmapFactory.decodeFile(imgPath)
                        val photo = SharePhoto.Builder()
                                .setBitmap(image)
                                .build()
                        SharePhotoContent.Builder().addPhoto(photo).build()
                    }
                }
            }
            // viaMessenger 为 true 时通过 Messenger 发送
            val dialog = when {
                // When viaMessenger is true the content goes through Messenger; otherwise the regular
                // share dialog is used.
                viaMessenger -> MessageDialog(AppContext.currentActivity!!)
                else -> ShareDialog(AppContext.currentActivity!!)
            }
            // The callback is registered before the dialog is shown, so the dialog's result can
            // reach it through CallbackManagerHolder.
            dialog.registerCallback(CallbackManagerHolder.CallbackManager,
                    object : FacebookCallback<Sharer.Result> {
                        override fun onSuccess(result: Sharer.Result) {
                            logger.info { "success" }
                            callback.invoke(1)
                        }

                        override fun onCancel() {
                            logger.info { "cancel" }
                            callback.invoke(0)
                        }

                        override fun onError(error: FacebookException) {
                            logger.error { "error" }
                            ExceptionReporter.reportException(error)

                            callback.invoke(0)
                        }
                    })
            // When the dialog cannot display this content, the throw sends control to the catch
            // below, which answers 0.
            if (!dialog.canShow(shareContent)) throw Exception("canShow fail")
            dialog.show(shareContent)
        } catch (e: Throwable) {
            // Every failure while building the content or showing the dialog is reported tagged
            // "facebook_share_error" and answered with 0, the same code as a cancel.
            ExceptionReporter.reportException(e.asStardustException("facebook_share_error"))
            callback.invoke(0)
        }
    }

    companion object {
        private val logger = Logger2(FacebookSharer::class)
    }
}
