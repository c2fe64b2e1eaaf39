package com.pridavo.sdk.common.util

import android.os.Bundle
import java.text.DecimalFormat

fun String.toByteSequence(): ByteSequence {
  return encodeToByteArray().toByteSequence()
}

fun ByteArray.toByteSequence(): ByteSequence {
  return ByteArraySequence(this)
}

fun Double.formatDecimal(count: Int): String {
  // With count 2, 3.14159 formats as "3.14".
  return DecimalFormat("0.${"0".repeat(count)}").format(this)
}

fun Bundle.getBundleString(k: String): String {
  val originValue = get(k)
  if (originValue == null) return ""
  // A missing key gives "", "string/abc" gives "abc", and other values use toString().
  if (originValue is String && originValue.startsWith("string/")) {
    return originValue.substring(7)
  } else {
    return originValue.toString()
  }
}
