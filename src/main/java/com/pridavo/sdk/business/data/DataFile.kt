/*
 * Stages an encoded snapshot on disk and reads one back. encodeAndSaveTmp writes the encoded data
 * to a temp file in the current activity's files directory, promoteTmpFile renames that file to
 * its final name and returns the path, and decodeTmpFile turns a file back into text. Each
 * function reports its own failures to ExceptionReporter and returns false or null instead of
 * throwing, so callers only need to check the return value.
 */
package com.pridavo.sdk.business.data

import com.pridavo.sdk.Bootstrapper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import io.github.aakira.napier.Napier
import java.io.File

internal fun encodeAndSaveTmp(data: String, userId: String): Boolean {
    return try {
        // A null current activity throws here; the catch below turns that into false.
        val tmp = File(AppContext.currentActivity!!.filesDir, "gdatav2_tmp#$userId").absolutePath
        Napier.d { "encodeAndSaveDataToTmpFile, tmp=${tmp}" }

        val err = Bootstrapper.encodeAndSave(data, tmp)
        if (err != null) {
            throw Exception("encodeAndSaveDataToTmpFile fail,$err")
        }

        true

    } catch (err: Throwable) {
        ExceptionReporter.instance.reportException(err)
        false
    }
}

internal fun promoteTmpFile(userId: String): String? {
    return try {
        val tmp = File(AppContext.currentActivity!!.filesDir, "gdatav2_tmp#$userId")
        val file = File(AppContext.currentActivity!!.filesDir, "gdatav2#$userId")

        // When there is no temp file, a file promoted earlier still counts, so its path is
        // returned.
        if (tmp.exists()) {
            if (!tmp.renameTo(file)) {
                throw Exception("tryRenameTmpFileAndGetFile rename fail")
            }
        }

        if (!file.exists()) {
            throw Exception("tryRenameTmpFileAndGetFile file not exists")
        }

        file.absolutePath

    } catch (err: Throwable) {
        ExceptionReporter.instance.reportException(err)
        null
    }
}

internal fun decodeTmpFile(filePath: String): String? {
    val arr = Bootstrapper.decodeFile(filePath)

    try {
        // decodeFile yields [data, error]. Missing data is a failure, while data that comes with
        // an error is reported but still returned.
        if (arr.size != 2)
            throw Exception("decodeTmpFileToData,arr.size!=2")

        if (arr[0] == null)
            throw Exception(arr[1] ?: "decodeTmpFileToData,arr[0] null")

        if (arr[1] != null)
            ExceptionReporter.instance.reportException(Exception("decodeTmpFileToData data invalid," + arr[1]))

        return arr[0]

    } catch (err: Throwable) {
        ExceptionReporter.instance.reportException(err)
        return null
    }
}
