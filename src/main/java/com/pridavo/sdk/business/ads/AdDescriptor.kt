/*
 * Gives an ad's type code and id for event reports.
 */
package com.pridavo.sdk.business.ads

interface AdDescriptor {
    val adType: String
    val id: String
}
