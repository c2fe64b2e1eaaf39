package com.pridavo.sdk.business.ads

/**
 * Holds the single banner container. It is built on first use, which comes after Init (the banner
 * events wait for it), because the container reads the current activity's screen.
 */
object AdDisplayManager {
    val bannerContainer: Container by lazy { Container() }

    class Container : BannerContainer() {
        fun create(isLargeScreen: Boolean) = createContainers(isLargeScreen)

        fun show(onBottom: Boolean) = showContainer(onBottom)
    }
}
