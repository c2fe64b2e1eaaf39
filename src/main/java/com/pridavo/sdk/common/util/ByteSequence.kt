/*
 * Read-only indexed bytes, with emptiness derived from size and the JSON object parsed from the
 * string form.
 */
package com.pridavo.sdk.common.util

import kotlinx.serialization.json.JsonObject

interface ByteSequence {
  val size: Int
  fun byteAt(index: Int): Byte

  val isEmpty: Boolean
    get() = size == 0

  val indices: IntRange

  val asJsonObject: JsonObject?
    get() = toString().parseJsonObject()

  override fun toString(): String
}
