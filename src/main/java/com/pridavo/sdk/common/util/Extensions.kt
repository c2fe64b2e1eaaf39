/*
 * Converts strings and arrays to byte sequences, formats decimals the same way in every locale and
 * reads Bundle values as strings.
 */
package com.pridavo.sdk.common.util

import android.os.Bundle
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun String.toByteSequence(): ByteSequence {
  return encodeToByteArray().toByteSequence()
}

fun ByteArray.toByteSequence(): ByteSequence {
  return ByteArraySequence(this)
}

fun Double.formatDecimal(count: Int): String {
  // With count 2, 3.14159 formats as "3.14", with a '.' whatever the device locale.
  return DecimalFormat("0.${"0".repeat(count)}", DecimalFormatSymbols(Locale.US)).format(this)
}

/**
 * This function has the same JVM signature as the extension above, so a separate JVM name keeps
 * the two from clashing.
 */
@JvmName("formatDecimalOf")
fun formatDecimal(x: Double, count: Int): String = x.formatDecimal(count)

fun Bundle.getBundleString(k: String): String {
  val originValue = get(k)
  if (originValue == null) return ""
  if (originValue is String && originValue.startsWith("string/")) {
    // Drops the seven-character "string/" prefix, so "string/abc" gives "abc". Other values use
    // toString, so an Int 5 gives "5".
    return originValue.substring(7)
  } else {
    return originValue.toString()
  }
}

// A null bundle (no meta-data) gives "".
@JvmName("getBundleStringOf")
fun getBundleString(bundle: Bundle?, k: String): String = bundle?.getBundleString(k) ?: ""
