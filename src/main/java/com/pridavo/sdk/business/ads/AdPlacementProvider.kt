/*
 * A function object that makes banner descriptors. Each read of id calls AdCodes.nextId, so two
 * reads on one descriptor give different ids.
 */
package com.pridavo.sdk.business.ads

object AdPlacementProvider : () -> AdDescriptor {

    fun createProvider(): AdDescriptor {
        return object : AdDescriptor {

            override val id: String
                get() = AdCodes.nextId()

            override val adType: String
                get() = AdCodes.KIND_BANNER
        }
    }

    override fun invoke(): AdDescriptor {
        return createProvider()
    }
}
