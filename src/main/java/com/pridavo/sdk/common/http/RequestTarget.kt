package com.pridavo.sdk.common.http

import kotlinx.atomicfu.AtomicRef

/**
 * A one-off redirect policy for a single request.
 */
class RequestTarget(domain: AtomicRef<String>, region: String) : HttpRedirectPolicy(domain, region)
