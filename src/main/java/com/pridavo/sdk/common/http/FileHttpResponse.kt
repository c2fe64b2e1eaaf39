/*
 * Copies an OkHttp response body into a temporary file while the object is constructed and keeps
 * the file's absolute path in downloadPath. The body getter turns that path into a byte sequence
 * with toByteSequence, falling back to an empty sequence. Status code and headers are read from
 * the wrapped response.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import com.pridavo.sdk.common.util.ByteArraySequence
import com.pridavo.sdk.common.util.ByteSequence
import com.pridavo.sdk.common.util.toByteSequence
import io.github.aakira.napier.Napier
import java.io.File
import java.io.FileOutputStream
import okhttp3.Response

class FileHttpResponse(val resp: Response) : HttpResponse() {


    val downloadPath: String?


    // Streams the body into a temporary file in the app's files directory.
    init {
        // location is set only after the copy completes inside use. A missing current activity or
        // a failed copy leaves downloadPath null, and the failure is reported rather than thrown.
        var location: String? = null
        resp.body?.byteStream()?.use { responseStream ->
            runCatching {
                val currentActivity = AppContext.currentActivity!!
                val file = File.createTempFile("gdatav2_read_", "", currentActivity.filesDir)
                FileOutputStream(file).use {
                    responseStream.copyTo(it)
                    location = file.absolutePath
                }
            }.onFailure {
                ExceptionReporter.instance.reportException(it)
            }
        }
        downloadPath = location

        Napier.i(message = { "Download,location=$location" })
    }

    override val body: ByteSequence
        get() {
            // An empty sequence results both when no file was written and when toByteSequence
            // returns null.
            return if(downloadPath != null) downloadPath.toByteSequence() ?: ByteArraySequence(
                ByteArray(0)
            )
            else ByteArraySequence(
                ByteArray(0)
            )
        }

    override val statusCode: Int
        get() = resp.code

    override fun getHeader(k: String): String? {
        return resp.header(k)
    }

}
