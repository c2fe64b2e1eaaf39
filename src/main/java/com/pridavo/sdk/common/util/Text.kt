/*
 * Holds small text helpers and the shared Json instance.
 */
package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.SdkConfig
import kotlinx.serialization.json.Json
import kotlin.random.Random

const val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

fun randomAlphanumeric(count: Int): String {
  val sb = StringBuilder(count)
  val random = Random.Default

  for (i in 0 until count) {
    // Each character is picked from the 62 letters and digits; count 0 gives "".
    sb.append(alphabet[random.nextInt(alphabet.length)])
  }
  return sb.toString()
}

fun decodeWithKey(s: String): String {
  return BytesCipher.decrypt(SdkConfig.encodedKey, s).decodeToString()
}

/**
 * Built once on first use, and ignores unknown JSON keys.
 */
private val jsonLazy: Lazy<Json> = lazy {
  // Built on first read of json and reused after that.
  Json {
    ignoreUnknownKeys = true
  }
}

val json: Json
  get() = jsonLazy.value


fun capitalize(s: String): String {
  return s.replaceFirstChar {
    // "abc" becomes "Abc". Strings starting with an uppercase letter, a digit, or empty strings
    // stay as they are.
    if (it.isLowerCase()) it.titlecase() else it.toString()
  }
}
