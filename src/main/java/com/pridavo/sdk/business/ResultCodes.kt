package com.pridavo.sdk.business

const val CODE_10003 = 10003
const val CODE_6005 = 6005
const val CODE_6001 = 6001
const val CODE_6002 = 6002
const val CODE_6003 = 6003
const val CODE_6006 = 6006
const val CODE_6007 = 6007
const val CODE_6008 = 6008
const val CODE_6009 = 6009

object LifecycleEventIds {
    /** The first id after the EventType entries; used for pause events. */
    val pause = EventType.entries.size
    /**
     * One past the entry count. For example, 5 EventType entries give 6.
     */
    val activityResult = pause + 1
}
