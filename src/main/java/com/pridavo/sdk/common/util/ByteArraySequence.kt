/*
 * Wraps a byte array as a mutable byte sequence without copying it, so every read and write goes
 * straight to that array.
 */
package com.pridavo.sdk.common.util

class ByteArraySequence(val bytes: ByteArray) : MutableByteSequence {

  val length: Int = bytes.size

  override val size: Int
    get() = length

  override val indices: IntRange
    get() = IntRange(0, length - 1)

  override fun byteAt(index: Int): Byte {
    return bytes[index]
  }

  override fun setByteAt(index: Int, value: Byte) {
    bytes[index] = value
  }

  override fun toString(): String {
    return bytes.decodeToString()
  }

}
