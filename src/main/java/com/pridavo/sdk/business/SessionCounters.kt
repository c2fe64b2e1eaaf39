/*
 * Tracks nested holders of two UI states with atomic counters and lazily builds the two
 * ServerGroup clients. Enable and disable calls must be paired, because only moves between zero
 * and one act.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.event.eventBus
import com.pridavo.sdk.common.event.sendAsync
import com.pridavo.sdk.common.http.ServerGroup
import kotlinx.atomicfu.atomic

val loadingCount = atomic(0)
private val canLogoutCount = atomic(0)

// The first holder clears the CanLogout event; the last one to release posts it again.
fun eventHookCanNotLogout(enabled: Boolean) {
    if (enabled) {
        if (canLogoutCount.getAndIncrement() == 0) {
            eventBus.clearEvents(EventType.CanLogout.ordinal)
        }
    } else if (canLogoutCount.decrementAndGet() == 0) {
        sendAsync(EventType.CanLogout.ordinal)
    }
}

/**
 * Two enables then one disable leave the count at 1, so the dialog stays shown until the last
 * disable.
 */
fun eventHookLoading(enabled: Boolean) {
    val crossesZero = if (enabled) {
        loadingCount.getAndIncrement() == 0
    } else {
        loadingCount.decrementAndGet() == 0
    }
    if (crossesZero) {
        (if (enabled) UiHelper.showMessageDialog() else UiHelper.dismissDialogOnMain())
    }
}

private val commonClientLazy = lazy(CommonClientProvider)

private val appClientLazy = lazy(AppClientProvider)



val commonClient: ServerGroup
    get() {
        return commonClientLazy.value
    }

val appClient: ServerGroup
    get() {
        return appClientLazy.value
    }

object SessionCounters {
    /**
     * Shares the same lazy as the top-level appClient, so both return one instance.
     */
    val appClient: ServerGroup get() = appClientLazy.value

    fun getCommonClient(): ServerGroup = commonClient
}
