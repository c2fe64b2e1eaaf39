package com.pridavo.sdk.business.push

/**
 * Tracker events. Not the bus ids of business.EventType.
 */
enum class EventType {
    Reg,
    Login,
    AdRevenue,
    AdClick,
}
