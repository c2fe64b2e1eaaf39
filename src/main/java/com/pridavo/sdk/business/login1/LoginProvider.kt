package com.pridavo.sdk.business.login1

interface LoginProvider {
    /**
     * The result goes to the callback rather than being returned; one of the two is null.
     */
    fun request(finish: (Map<String, String>?, Throwable?) -> Unit)
}
