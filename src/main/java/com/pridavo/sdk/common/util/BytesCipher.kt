package com.pridavo.sdk.common.util

import android.util.Base64

object BytesCipher {

    /**
     * data is Base64; the decoded bytes are XORed with the key's UTF-8 bytes, the key repeating.
     * An empty key leaves the decoded bytes as they are.
     */
    fun decrypt(key: String, data: String): ByteArray {
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val k = key.encodeToByteArray()
        if (k.isEmpty()) return bytes
        for (i in bytes.indices) {
            bytes[i] = (bytes[i].toInt() xor k[i % k.size].toInt()).toByte()
        }
        return bytes
    }
}
