/*
 * Describes a purchase given as raw product id, token, signature and time, created with forClosure
 * set to true. It is identified by a local order number hashed from uid, product and timestamp.
 * buildParams sends the token, signature, product and session data. onFinish records a token mark
 * in KVStore when the version ends with "^9999^2". filterPreVerify checks that mark in state three
 * before deferring to the base class.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.BindEmailData
import com.pridavo.sdk.business.ServerConfig
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.common.storage.KVStore
import com.pridavo.sdk.common.util.DigestUtils

internal class SignedCharge(
    val productId: String,
    val purchaseToken: String,
    val signature: String,
    val timestamp: Long
) :
    PlatformTransaction(forClosure = true) {

    /**
     * Local order number derived from the user, the product and the purchase time.
     */
    private val orderSn: String = "${DigestUtils.md5HexOfString("${ServerConfig.loginManager.getUid()}^$productId^$timestamp")}"

    override fun onFinish() {
        val version = versionPair.value?.second
        // The stored key holds an MD5 hash of the token rather than the token itself, and is the
        // same key filterPreVerify looks up.
        if (version != null && version.endsWith("^9999^2")) {
            KVStore.instance!!.put("t_filter_token_${DigestUtils.md5HexOfString(purchaseToken)}", true)
        }
    }

    override val productCode: String?
        get() = timestamp.takeIf { isStateTwo() && timestamp > 0L }?.toString()

    override val typeName: String
        get() = (ServerConfig.loginManager.getRegion() ?: ServerConfig.appConfig.region)

    override val pid: String
        get() = productId

    override val payload: String?
        get() = null

    override val platform: String
        get() = orderSn

    /**
     * In state three, a marked token returns true without consulting the base implementation;
     * otherwise the base decides.
     */
    override fun filterPreVerify(uid: String): Boolean {
        if (isStateThree()) {
            val key = "t_filter_token_${DigestUtils.md5HexOfString(purchaseToken)}"
            if (KVStore.instance!!.contains(key)) {
                return true
            }
        }
        return super.filterPreVerify(uid)
    }

    override fun buildParams(products: ProductTypeCache): Map<String, Any> {
        val sessionInfo = "${ServerConfig.loginManager.getToken()},$orderSn,${ServerConfig.deviceInfo.did}"
        val bindEmailData = BindEmailData(
            sessionInfo
        )
        // Unlike GooglePlayCharge, no money, currency or order_sn entries are sent, and the
        // product cache argument is unused.
        return mutableMapOf<String, Any>(
            "purchase_token" to purchaseToken,
            "purchase_signature" to signature,
            "product_id" to productId,
            "data" to bindEmailData,
            "package_name" to AppContext.currentActivity!!.packageName,
            "" to "3"
        )
    }
}
