/*
 * Resolves one chosen domain to a fixed address for OkHttp. update stores a (domain, host,
 * address) triple in a shared volatile field. lookup answers from that triple for the domain
 * itself or any name ending in "-domain", and sends every other name to the system resolver.
 */
package com.pridavo.sdk.common.http

import java.net.InetAddress
import okhttp3.Dns

class HostOverrideDns: Dns {
    override fun lookup(hostname: String): List<InetAddress> {

        // Read once into a local so the check and the returned address come from the same triple
        // even if update runs meanwhile.
        val cachedEntry = cachedEntry
        // With domain "api.x.com", "eu-api.x.com" matches but "eu.api.x.com" does not.
        if (cachedEntry != null && (hostname == cachedEntry.first || hostname.endsWith("-${cachedEntry.first}"))) {
            return listOf(cachedEntry.third)
        }
        return Dns.SYSTEM.lookup(hostname)
    }

    companion object {
        @JvmStatic
        @Volatile
        var cachedEntry: Triple<String, String, InetAddress>? = null

        // An empty host or "1" clears the override; a failed resolution also clears it.
        fun update(domain: String, host: String?) {
            if (host.isNullOrEmpty() || host == "1") {
                cachedEntry = null
                return
            }
            // The same host keeps the earlier resolution without a new lookup.
            if (cachedEntry?.second == host)
                return
            cachedEntry = runCatching { Triple(domain, host, InetAddress.getByName(host)) }.getOrNull()
        }
    }

}
