/*
 * Holds the request code, result code and optional Intent of an activity result.
 */
package com.pridavo.sdk.business

import android.content.Intent
import com.pridavo.sdk.BuilderUtils

data class ActivityResultData(val requestCode: Int, val resultCode: Int, val intent: Intent?) {
    override fun toString(): String {
        // toString labels the fields reqCode and respCode, not by their property names.
        return BuilderUtils.newBuilder("OnActivityResultData(reqCode=")
                .append(requestCode).append(", respCode=")
                .append(resultCode).append(", intent=")
                .append(intent).append(')').toString()
    }
}
