/*
 * Runs the Google User Messaging Platform consent flow and reports its outcome as an integer code.
 * requestConsent updates the consent info, loads the form if one is available and shows it only
 * when consent is REQUIRED. Each branch passes its result to the given callback: 1xx for the info
 * request, 2xx for form loading or a status that needs no form, and 3xx for the shown form. Errors
 * are also sent to ExceptionReporter. The steps that use an activity need
 * AppContext.currentActivity to be set, and a null one throws.
 */
package com.pridavo.sdk.business.ads

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.helper.MetaDataReader
import io.github.aakira.napier.Napier

object ConsentManager {

    fun requestConsentIfNeeded() {
        // Skips the whole flow when the manifest has no AdMob application id or an empty one;
        // otherwise outcomes go to ShowStatusLogger.
        val id = MetaDataReader.readMetaData("com.google.android.gms.ads.APPLICATION_ID")
        if (id.isNullOrEmpty()) {
            return
        }
        requestConsent(ShowStatusLogger)
    }

    /**
     * True once the user has given consent on the form, or when none is required; false before the
     * user has been asked.
     */
    fun hasConsent(): Boolean {
        // Uses the application context, so it can be checked with no current activity.
        val status = UserMessagingPlatform.getConsentInformation(AppContext.application).consentStatus
        return status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.NOT_REQUIRED
    }

    fun requestConsent(fn: (Int) -> Unit) {
        // Create a ConsentRequestParameters object.
        val params = ConsentRequestParameters.Builder().build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(AppContext.currentActivity!!)

        consentInformation.requestConsentInfoUpdate(
            AppContext.currentActivity!!,
            params,
            { loadConsentFormIfAvailable(consentInformation, fn) },
            { onRequestError(fn, it) }
        )
    }

    private fun loadConsentFormIfAvailable(consentInformation: ConsentInformation, fn: (Int) -> Unit) {
        // Code 101 means the info update succeeded but there is no form to load.
        if (!consentInformation.isConsentFormAvailable) {
            fn(101)
            return
        }
        UserMessagingPlatform.loadConsentForm(
            AppContext.currentActivity!!,
            { onConsentFormLoaded(consentInformation, fn, it) }
        ) { onConsentFormLoadError(fn, it) }
    }

    private fun onConsentFormLoaded(consentInformation: ConsentInformation, fn: (Int) -> Unit, consentForm: ConsentForm) {
        Napier.d { "doConsent loadConsentForm-${consentInformation.consentStatus}" }
        // The status is read after the form loads; only REQUIRED shows it, and the others answer
        // at once with 201, 202 or 203.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED ->
                consentForm.show(AppContext.currentActivity!!) {
                    onConsentFormShown(fn, consentInformation, it)
                }
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> fn(202)
            ConsentInformation.ConsentStatus.OBTAINED -> fn(201)
            ConsentInformation.ConsentStatus.UNKNOWN -> fn(203)
        }
    }

    private fun onConsentFormShown(fn: (Int) -> Unit, consentInformation: ConsentInformation, formError: FormError?) {
        if (formError != null) {
            ExceptionReporter.instance
                .reportException(
                    Exception("consent::show err-${formError.message}")
                )
            fn(300)
        } else {
            Napier.d { "doConsent show-${consentInformation.consentStatus}" }
            // The status is read again after the form closes: 301 if consent was obtained, else
            // 302.
            fn(if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) 301 else 302)
        }
    }

    private fun onConsentFormLoadError(fn: (Int) -> Unit, formError: FormError) {
        ExceptionReporter.instance
            .reportException(
                Exception("consent::load err-${formError.message}")
            )
        // Code 200 marks a form load failure, and 100 below marks a failed info request.
        fn(200)
    }

    private fun onRequestError(fn: (Int) -> Unit, formError: FormError) {
        ExceptionReporter.instance
            .reportException(
                Exception("consent::request err-${formError.message}")
            )
        fn(100)
    }

    /**
     * Default callback for requestConsentIfNeeded that only reports outcomes where the form was
     * shown.
     */
    private object ShowStatusLogger : (Int) -> Unit {
        override fun invoke(p1: Int) {
            logShowStatus(p1)
        }

        private fun logShowStatus(status: Int) {
            // log with js_consent for status in [300, 400)
            if (status in 300..399) {
                // For example, 301 is pushed as js_consent with tab_a 301, while 202 or 100 send
                // nothing.
                ServerConfig.pushClient.reportEvent(
                    "js_consent",
                    mapOf(
                        "tab_a" to status
                    )
                )
            }
        }
    }
}
