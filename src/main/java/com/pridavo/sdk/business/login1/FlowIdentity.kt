/*
 * Packs a name, channel and variant into one prefixed token string and parses such a token back. A
 * null string, or one lacking the FLOW!APP@# prefix, parses as the bare name with null channel and
 * variant.
 */
package com.pridavo.sdk.business.login1

class FlowIdentity(val originalName: String, val channel: String?, val variant: String?) {
    fun toTokenString(): String {
        val bundle = listOf("", channel ?: "", variant ?: "", "").joinToString("|")
        return "FLOW!APP@#$bundle,$originalName"
    }

    companion object {
        @JvmStatic
        fun parse(name: String?): FlowIdentity {
            if (name != null && name.startsWith("FLOW!APP@#")) {
                // Drops the 10-character prefix; limit 2 leaves any later commas inside the name.
                val parts = name.substring(10).split(',', limit = 2)
                val bundle = parts[0].split('|')
                return FlowIdentity(
                    parts.getOrElse(1) { "" },
                    bundle.getOrNull(1),
                    bundle.getOrNull(2)
                )
            } else {
                return FlowIdentity(name ?: "", null, null)
            }
        }
    }
}
