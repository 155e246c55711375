/*
 * Shows a banner ad inside a Flutter platform view. The constructor reads location from the
 * creation params and registers a method channel named by CHANNEL_PREFIX plus the view id. It then
 * asks AdvertLoader to fill the FrameLayout container on the UI thread. Load failures go back to
 * Dart as TTBannerAdOnError with a plain message string, and every incoming Dart call is answered
 * with notImplemented.
 */
package com.fh.fh_flutter_ad_plugin.banner

import android.app.Activity
import android.util.Log
import android.widget.FrameLayout
import com.fh.library.advert.callback.BaseLoadCallback
import com.fh.library.advert.loader.AdvertLoader
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Banner 广告 PlatformView。
 *
 * 需要 Activity（传入广告 SDK 需要 Activity 环境）。
 */
class BannerAdView(
    private val activity: Activity,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<String, Any?>
) : PlatformView, MethodChannel.MethodCallHandler {

    override fun getView(): FrameLayout = container

    /**
     * Each view id gets its own channel, so several banners on screen never share a handler.
     */
    private val methodChannel = MethodChannel(messenger, "$CHANNEL_PREFIX$viewId")
    private val container = FrameLayout(activity)

    /** Dart 传入的 Banner 位置标识 */
    private val location: String = params["location"] as? String ?: ""
    private val width: Int = (params["width"] as? Number)?.toInt() ?: 0
    private val height: Int = (params["height"] as? Number)?.toInt() ?: 0

    /**
     * This block must stay below location, width and height because Kotlin runs initializers in
     * textual order. Placed above them, it would call loadBannerAd while location is still
     * unassigned.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        loadBannerAd()
    }

    override fun dispose() {
        // Only detaches the channel handler. The container and any ad the SDK drew into it are not
        // touched here.
        methodChannel.setMethodCallHandler(null)
    }

    // ---------------------------------------------------------------------------
    // MethodCallHandler（内部通信，无需响应）
    // ---------------------------------------------------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            else -> result.notImplemented()
        }
    }

    // ---------------------------------------------------------------------------
    // 广告加载 / 事件回传
    // ---------------------------------------------------------------------------

    private fun loadBannerAd() {
        // A missing or non-string location becomes "", so it stops here before any SDK call, and
        // the error is sent back while the constructor is still running.
        if (location.isEmpty()) {
            Log.e(TAG, "loadBannerAd: location 为空")
            invokeBannerError("location 不能为空")
            return
        }
        // 在主线程加载广告
        activity.runOnUiThread {
            // The SDK renders straight into container. runOnUiThread runs the block at once on the
            // main thread, or posts it from any other thread.
            AdvertLoader.get().loadBanner(location, activity, container, object :
                BaseLoadCallback {
                override fun onFinish() {
                    Log.d(TAG, "Banner 广告展示完成: location=$location")
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    Log.e(TAG, "Banner 广告加载失败: code=$errorCode, msg=$errorMsg")
                    // A null SDK message is replaced with a fixed text, so Dart always receives a
                    // string.
                    invokeBannerError(errorMsg ?: "Banner 广告加载失败")
                }
            })
        }
    }

    // 目前未被调用
    private fun invokeBannerClose() {
        methodChannel.invokeMethod(
            "TTBannerAdClose",
            mapOf("location" to location),
            object : MethodChannel.Result {
                override fun success(result: Any?) {}

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

                override fun notImplemented() {}
            }
        )
    }

    private fun invokeBannerError(errorMsg: String) {
        // The error is sent as a bare string rather than a map, and Dart's reply is ignored.
        methodChannel.invokeMethod(
            "TTBannerAdOnError",
            errorMsg,
            object : MethodChannel.Result {
                override fun success(result: Any?) {}

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

                override fun notImplemented() {}
            }
        )
    }

    companion object {
        private const val TAG = "BannerAdView"
        /**
         * The full channel name is this prefix plus the view id, for example
         * plugins.fh.top/BannerAdView_3 for view 3.
         */
        const val CHANNEL_PREFIX = "plugins.fh.top/BannerAdView_"
    }
}
