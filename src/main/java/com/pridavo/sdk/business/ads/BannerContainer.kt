/*
 * Builds and places a transparent banner frame over the current activity's root view. On large
 * screens the frame holds left and right halves that can each take a banner. createContainers must
 * run before showContainer, which dereferences container. fillPosition and clearPosition then swap
 * banner views per AdPosition, and INTER is ignored in both.
 */
package com.pridavo.sdk.business.ads

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pridavo.sdk.business.ads.AdPlacement.AdPosition
import com.pridavo.sdk.common.AppContext
import com.pridavo.sdk.helper.AppInfoHelper
import com.pridavo.sdk.helper.MetaDataReader

abstract class BannerContainer {
    protected var container: FrameLayout? = null

    var rightContainer: FrameLayout? = null

    var leftContainer: FrameLayout? = null

    /**
     * Lazy, so AppContext.currentActivity must be non-null on first read, and the result stays
     * fixed after that. size.second is the banner height passed to MetaDataReader.toPixels.
     */
    open val size: Pair<Int, Int> by lazy {
        if (AppInfoHelper.isTablet(AppContext.currentActivity!!)) {
            728 to 90
        } else {
            320 to 50
        }
    }

    open val isAutoRefreshable: Boolean = true

    /**
     * Read once, when the object is constructed.
     */
    open val isLargeScreen: Boolean = AppInfoHelper.isLargeScreen()

    /**
     * INVISIBLE keeps the frame attached and still taking layout space; showContainer makes it
     * visible again.
     */
    fun hide() {
        container?.visibility = View.INVISIBLE
    }

    /**
     * False before createContainers has run, because container is still null.
     */
    val isVisible: Boolean
        get() = container?.visibility == View.VISIBLE

    protected var screenWidth = 0

    /**
     * When isLargeScreen is false, only the centre frame exists and the left and right frames stay
     * null, so LEFT and RIGHT fills do nothing.
     */
    protected fun createContainers(isLargeScreen: Boolean) {
        container = FrameLayout(AppContext.currentActivity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        if (!isLargeScreen) return
        screenWidth = AppContext.currentActivity!!.resources.displayMetrics.widthPixels
        leftContainer = FrameLayout(AppContext.currentActivity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Each half is half the screen width, so a 1080 px wide screen gives two 540 px slots of
        // the same banner height.
        leftContainer?.layoutParams = FrameLayout.LayoutParams(
            screenWidth / 2,
            MetaDataReader.toPixels(
                AppContext.currentActivity!!, size.second
            ),
            Gravity.START
        )
        rightContainer = FrameLayout(AppContext.currentActivity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        rightContainer?.layoutParams = FrameLayout.LayoutParams(
            screenWidth / 2,
            MetaDataReader.toPixels(
                AppContext.currentActivity!!, size.second
            ),
            Gravity.END
        )

        container?.addView(leftContainer)
        container?.addView(rightContainer)
    }

    /**
     * Layout params are rebuilt only when they are not FrameLayout params or the gravity differs,
     * so repeated calls with the same side leave them alone.
     */
    protected fun showContainer(onBottom: Boolean) {
        val gravity = if (onBottom) Gravity.BOTTOM else Gravity.TOP
        val lp = container!!.layoutParams
        if (lp !is FrameLayout.LayoutParams || lp.gravity != gravity) {
            container!!.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                MetaDataReader.toPixels(
                    AppContext.currentActivity!!, size.second
                ),
                gravity
            )
        }
        container!!.visibility = View.VISIBLE
        // The frame is attached only while it has no parent, because adding a view that already
        // has a parent throws IllegalStateException.
        if (container!!.parent == null) {
            (AppContext.currentActivity!!.window.decorView.rootView as ViewGroup).addView(container!!)
        }
    }

    fun clearPosition(position: AdPosition) {
        when (position) {
            // In large-screen mode this also removes the left and right frames, since they are
            // children of container.
            AdPosition.CENTER -> container?.removeAllViews()
            AdPosition.LEFT -> leftContainer?.removeAllViews()
            AdPosition.RIGHT -> rightContainer?.removeAllViews()
            AdPosition.INTER -> {

            }
        }
    }

    /**
     * Each slot keeps one banner at a time: old views are removed before the new one is added.
     * CENTER also removes the left and right frames from container.
     */
    fun fillPosition(bannerAd: View, position: AdPosition) {
        when (position) {
            AdPosition.CENTER -> {
                container?.visibility = View.VISIBLE
                container?.removeAllViews()
                container?.addView(bannerAd)
            }

            AdPosition.LEFT -> {
                leftContainer?.visibility = View.VISIBLE
                leftContainer?.removeAllViews()
                leftContainer?.addView(bannerAd)
            }

            AdPosition.RIGHT -> {
                rightContainer?.visibility = View.VISIBLE
                rightContainer?.removeAllViews()
                rightContainer?.addView(bannerAd)
            }

            AdPosition.INTER -> {

            }
        }
    }

}
