package com.pridavo.sdk.common

object NetworkConfig {

    const val protocol = "http"

    // Connect/read/write timeout of one HTTP request, in seconds.
    const val timeout = 30L
}
