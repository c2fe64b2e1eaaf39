/*
 * Tells which kind of transport the device's active network uses.
 */
package com.pridavo.sdk.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkTypeHelper {

    /**
     * "wifi", "mobile", "ethernet", "other", or "none" when there is no active network.
     */
    fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
        // No active network, or capabilities that cannot be read, also give "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            // Checks run in this order, so a network that has both Wi-Fi and cellular transports
            // reports "wifi".
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
