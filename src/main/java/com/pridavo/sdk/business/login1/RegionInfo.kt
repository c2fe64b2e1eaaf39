/*
 * Pairs a region with a country; both may be null, and empty counts as absent.
 */
package com.pridavo.sdk.business.login1

data class RegionInfo(
    val region: String?,
    val country: String?
) {

    fun hasCountry() = !country.isNullOrEmpty()

    fun hasRegion() = !region.isNullOrEmpty()

    override fun toString() = "RegionInfo(region=$region, country=$country)"
}
