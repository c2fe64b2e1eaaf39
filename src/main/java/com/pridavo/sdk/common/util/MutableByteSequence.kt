/*
 * Adds in-place writing of single bytes to a byte sequence.
 */
package com.pridavo.sdk.common.util

interface MutableByteSequence : ByteSequence {
  fun setByteAt(index: Int, value: Byte)
}
