/*
 * Helpers for MD5 and CRC32 hashing, Base64, delegated encryption and facts about the app package.
 * MD5, Base64 decoding and the encryption calls turn failures into "" or null. The ByteSequence
 * overloads reach the bytes by casting to ByteArraySequence. The signature key and the debuggable
 * flag are read from the current activity and kept in PackageSignatureCache.
 */
package com.pridavo.sdk.common.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import com.pridavo.sdk.Bootstrapper
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.ExceptionReporter
import io.github.aakira.napier.Napier
import java.security.MessageDigest
import java.util.zip.CRC32

object DigestUtils {

fun now(): Long {
  return System.currentTimeMillis()
}

fun md5Hex(s: ByteArray): String {
  return try {
    val digest = MessageDigest.getInstance("MD5").digest(s)
    val hexString = StringBuffer()
    for (i in digest.indices) {
      // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff". Single
      // digits get a leading 0, so the 16 digest bytes give 32 hex characters.
      var hex = Integer.toHexString(0xff and digest[i].toInt())
      if (hex.length < 2) {
        hex = "0$hex"
      }
      hexString.append(hex)
    }
    hexString.toString()
  } catch (e: Throwable) {
    ExceptionReporter.reportException(e)
    ""
  }
}

fun md5HexOfString(s: String): String {
  return md5Hex(s.encodeToByteArray())
}

fun crc32(s: String): Long {
  return CRC32().also { it.update(s.toByteArray()) }.value
}

fun crc32(d: ByteArray, i: Int, i1: Int): Long {
  return CRC32().also { it.update(d, i, i1) }.value
}


/**
 * Requires a ByteArraySequence; i is the start offset into its array and i1 the byte count.
 */
fun crc32(d: ByteSequence, i: Int, i1: Int): Long {
  return CRC32().also {
    it.update((d as ByteArraySequence).bytes, i, i1)
  }.value
}

fun encodeBase64(data: ByteSequence): String {
  if (data.size == 0) {
    return ""
  }
  return Base64.encodeToString((data as ByteArraySequence).bytes, Base64.NO_WRAP)
}

fun encodeBase64(data: ByteArray): String {
  if (data.isEmpty()) {
    return ""
  }
  return Base64.encodeToString(data, Base64.NO_WRAP)
}

/**
 * Empty input and malformed Base64 both give null, and the error is not reported.
 */
fun decodeBase64Sequence(s: String): ByteSequence? {
  if (s.isEmpty()) {
    return null
  }
  return try {
    ByteArraySequence(Base64.decode(s.toByteArray(), Base64.NO_WRAP))
  } catch (e: Throwable) {
    return null
  }
}

fun decodeBase64(s: String): ByteArray? {
  if (s.isEmpty()) {
    return null
  }
  return try {
    Base64.decode(s.toByteArray(), Base64.NO_WRAP)
  } catch (e: Throwable) {
    return null
  }
}



fun decryptString(value: String): String? {
  return try {
    Bootstrapper.decrypt(value)
  } catch (e: Throwable) {
    ExceptionReporter.reportException(e)
    null
  }
}

fun encryptWithActivity(value: String): String? {
  return try {
    // With no current activity the !! throws inside the try, so the error is reported and the
    // result is null.
    Bootstrapper.encrypt(AppContext.currentActivity!!, value)
  } catch (e: Throwable) {
    ExceptionReporter.reportException(e)
    null
  }
}

fun getPackageSignatureKey(): String {
  // Only a non-empty key counts as cached, so while the key is unset every call retries the
  // lookup, including after a failure.
  if (PackageSignatureCache.signatureKey == "") {
    val context = AppContext.currentActivity ?: return ""
    val packageName = context.getPackageName() ?: return ""
    try {
      val sig: Signature = context
        .packageManager
        .getPackageInfo(
          packageName,
          PackageManager.GET_SIGNATURES
        )
        .signatures!![0]
      // The key is the package name, a caret, then the MD5 hex of the first signature, for example
      // "pkg^" followed by 32 hex digits.
      PackageSignatureCache.signatureKey =
        "$packageName^" + md5Hex(sig.toByteArray())
    } catch (e: Throwable) {
      Napier.e(e) { "getPackage error" }
    }
  }
  return PackageSignatureCache.signatureKey
}

fun isDebuggable(): Boolean {
  if (PackageSignatureCache.debuggable == null) {
    // With no activity, false is returned without being cached, so a later call can still read the
    // real flag; a thrown error instead caches false.
    val activity = AppContext.currentActivity ?: return false
    PackageSignatureCache.debuggable = try {
      0 != (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    } catch (e: Throwable) {
      false
    }
  }
  return PackageSignatureCache.debuggable!!
}

fun exitProcess() {
  System.exit(1)
}
}

fun String.decryptString(): String? = DigestUtils.decryptString(this)

fun encryptWithActivity(value: String): String? = DigestUtils.encryptWithActivity(value)
