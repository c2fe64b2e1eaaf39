/*
 * Holds the options for a charge request, built directly or by parse() from JSON text. The product
 * id passes through IdentityHelper.identityCopy on construction. The other five fields are
 * optional strings.
 */
package com.pridavo.sdk

import com.pridavo.sdk.business.charge.IdentityHelper
import com.pridavo.sdk.common.util.JsonUtils
import com.pridavo.sdk.common.util.parseJsonObject

class Stardust_ChargeOptions(
    productId: String,
    val ext: String? = null,
    val roleId: String? = null,
    val roleName: String? = null,
    val serverId: String? = null,
    val gameProductId: String? = null,
) {
    val productId: String = IdentityHelper.identityCopy(productId)

    /**
     * True when at least one optional field is non-null and non-empty. For example, only serverId
     * = "1" gives true, while all fields null or "" gives false.
     */
    internal fun hasExt(): Boolean =
        !(ext.isNullOrEmpty() &&
                roleId.isNullOrEmpty() &&
                roleName.isNullOrEmpty() &&
                serverId.isNullOrEmpty() &&
                gameProductId.isNullOrEmpty())

    companion object {
        fun parse(s: String): Stardust_ChargeOptions? {
            val obj = parseJsonObject(s) ?: return null
            val productId = JsonUtils.getString(obj, "productId").orEmpty()
            // A missing or empty productId rejects the whole input with null. Missing optional
            // keys do not reject it.
            if (productId.isEmpty()) return null
            // The ext field is read from the "consume_ext" key.
            return Stardust_ChargeOptions(
                productId = productId,
                ext = JsonUtils.getString(obj, "consume_ext"),
                roleId = JsonUtils.getString(obj, "roleId"),
                roleName = JsonUtils.getString(obj, "roleName"),
                serverId = JsonUtils.getString(obj, "serverId"),
                gameProductId = JsonUtils.getString(obj, "gameProductId"),
            )
        }
    }
}
