package com.pridavo.sdk.business.push

/**
 * Keys of the parameter map handed to the trackers through EventDispatcher.
 */
enum class EventKey {
    AdPlatform,
    AdSource,
    AdFormat,
    AdUnitName,
    AdPrecision,
    AdPlacement,
    Value,
    Currency,
    UserId,
    UserMethod,
    UserRegTime,
}
