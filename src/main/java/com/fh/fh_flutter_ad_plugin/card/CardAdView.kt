/*
 * Shows a card ad inside a Flutter platform view. The constructor reads location and userId, opens
 * a per-view method channel, and then, on the UI thread, adds an FhBanner to the container and
 * passes it with userId to FhBannerLoader.initBanner. Inner-page show, click and close events
 * reach Dart as CardInnerPage, and size changes as CardUpdate. An empty location or any thrown
 * error becomes CardAdOnError. Every outbound call discards Dart's reply through noopResult.
 */
package com.fh.fh_flutter_ad_plugin.card

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.fh.xbanner.FhBanner
import com.fh.xbanner.FhBannerLoader
import com.fh.xbanner.callback.CardShowCallback
import com.fh.xbanner.callback.InnerPageCallBack
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * 卡片广告 PlatformView。
 *
 * 需要外部传入 location 与 userId，内部通过 FhBanner/FhBannerLoader.initBanner(...)
 * 将 userId 原样下发到 SDK，并监听事件上报给 Dart。
 */
class CardAdView(
    private val activity: Activity,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<String, Any?>
) : PlatformView, MethodChannel.MethodCallHandler {

    override fun getView(): FrameLayout = container

    private val methodChannel = MethodChannel(messenger, "$CHANNEL_PREFIX$viewId")
    private val container = FrameLayout(activity)

    private val location: String = params["location"] as? String ?: ""
    /**
     * userId defaults to "" and, unlike location, is passed to the SDK without any check.
     */
    private val userId: String = params["userId"] as? String ?: ""

    /**
     * This block must follow the location and userId initializers, since Kotlin runs them in
     * textual order.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        loadCardAd()
    }

    override fun dispose() {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            else -> result.notImplemented()
        }
    }

    private fun loadCardAd() {
        // An empty location aborts before any view is added, so the container stays empty.
        if (location.isEmpty()) {
            Log.e(TAG, "loadCardAd: location 为空")
            invokeCardError("location 不能为空")
            return
        }
        activity.runOnUiThread {
            // Catching Throwable turns failures in view creation or SDK setup into a CardAdOnError
            // message instead of letting them escape the posted UI-thread block.
            try {
                val cardBanner = FhBanner(activity)
                // Reuses any FrameLayout params the FhBanner already carries, and otherwise fills
                // the container. In both cases the gravity pins the card to the bottom centre
                // whenever it is smaller than the container.
                val lp = (cardBanner.layoutParams as? FrameLayout.LayoutParams)
                    ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                container.addView(cardBanner, lp)

                FhBannerLoader.get().initBanner(
                    location,
                    cardBanner,
                    activity,
                    userId,
                    object : InnerPageCallBack {
                        override fun onClose(
                            startTime: Long,
                            endTime: Long,
                            duration: Long,
                            showCount: Long,
                            clickCount: Long
                        ) {
                            Log.d(
                                TAG,
                                "内页卡片关闭: start=$startTime, end=$endTime, duration=$duration, show=$showCount, click=$clickCount"
                            )
                            // Close sends an empty value. The timing and count figures are only
                            // logged.
                            invokeCardInnerPage("close", "")
                        }

                        override fun onShow(value: String?) {
                            // A null value becomes "", so Dart always receives a string.
                            invokeCardInnerPage("onShow", value ?: "")
                        }

                        override fun onClick(value: String) {
                            invokeCardInnerPage("onClick", value)
                        }
                    }
                )

                cardBanner.setShowCallback(object : CardShowCallback() {
                    override fun onRequestPopInnerPage(): Boolean {
                        return true
                    }

                    override fun onVideoPlaying(location: String?, mediaCode: Int) {
                        // ignore
                    }

                    override fun onVideoComplete(location: String?, mediaCode: Int) {
                        // ignore
                    }

                    // Forwards the new size with this view's own location rather than the
                    // callback's location argument, so Dart can resize the platform view.
                    override fun onUpdateSuccess(location: String?, width: Int, height: Int) {
                        invokeCardUpdate(width, height)
                    }
                })
            } catch (e: Throwable) {
                Log.e(TAG, "loadCardAd error", e)
                // A throwable with no message falls back to a fixed text.
                invokeCardError(e.message ?: "卡片广告加载失败")
            }
        }
    }

    private fun invokeCardUpdate(width: Int, height: Int) {
        methodChannel.invokeMethod(
            "CardUpdate",
            mapOf(
                "location" to location,
                "width" to width,
                "height" to height
            ),
            noopResult()
        )
    }

    private fun invokeCardClose() {
        methodChannel.invokeMethod("CardAdClose", mapOf("location" to location), noopResult())
    }

    /**
     * In this file pageType is "close", "onShow" or "onClick", each sent in one map together with
     * location and value.
     */
    private fun invokeCardInnerPage(pageType: String, value: String) {
        methodChannel.invokeMethod(
            "CardInnerPage",
            mapOf("location" to location, "pageType" to pageType, "value" to value),
            noopResult()
        )
    }

    private fun invokeCardError(errorMsg: String) {
        // Like the banner error, this is sent as a bare string, not a map.
        methodChannel.invokeMethod("CardAdOnError", errorMsg, noopResult())
    }

    /**
     * Builds a fresh Result on each call that ignores success, error and notImplemented replies
     * alike.
     */
    private fun noopResult(): MethodChannel.Result {
        return object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
    }

    companion object {
        private const val TAG = "CardAdView"
        /**
         * The channel name is this prefix plus the view id, for example
         * plugins.fh.top/CardAdView_0.
         */
        const val CHANNEL_PREFIX = "plugins.fh.top/CardAdView_"
    }
}
