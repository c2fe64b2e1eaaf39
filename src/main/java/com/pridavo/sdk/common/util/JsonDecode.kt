/*
 * Turns JSON text or bytes into a JsonObject, giving null instead of throwing, and gives any
 * Throwable as an SdkException. Byte input is decoded as UTF-8 and then parsed as text.
 */
package com.pridavo.sdk.common.util

import com.pridavo.sdk.common.SdkException
import io.github.aakira.napier.Napier
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * JSON that is not an object, such as "[1]", fails to decode and also gives null.
 */
fun String.parseJsonObject(): JsonObject? {
  return try {
    // Nullable, so a JSON "null" returns null rather than failing.
    Json.decodeFromString(kotlinx.serialization.json.JsonObject.Companion.serializer()
      .nullable, this)
  } catch (e: Throwable) {
    Napier.e(e, tag = "asJsonObject") { "jsonDecode fail" }
    null
  }
}

@JvmName("parseJsonObjectOf")
fun parseJsonObject(s: String): JsonObject? = s.parseJsonObject()

fun ByteArray.parseJsonObject(): JsonObject? {
  // An empty array gives null without a parse attempt, so nothing is logged for it.
  if (this.isEmpty()) return null
  return decodeToString().parseJsonObject()
}

fun Throwable.asStardustException(name: String): SdkException {
  // This avoids wrapping an SdkException twice.
  return if (this is SdkException) {
    this
  } else {
    SdkException(name, cause = this)
  }
}

@JvmName("asStardustExceptionOf")
fun asStardustException(e: Throwable, name: String): SdkException = e.asStardustException(name)
