package com.pridavo.sdk.business.login1

interface ResultCallback {
    /**
     * The result goes to the callback rather than being returned; the Throwable may be null.
     */
    fun fetch(callback: (Map<String, String>, Throwable?) -> Unit)
}
