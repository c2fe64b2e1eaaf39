/*
 * Both functions return their argument itself, neither copied nor changed.
 */
package com.pridavo.sdk.common.util

fun passThroughMap(map: Map<String, Any?>): Map<String, Any?> {
  return map
}

fun passThroughBytes(b: ByteArray): ByteArray {
  return b
}
