/*
 * Each outcome first sends an event to Dart through the host implementation's flutterApi, when it
 * is set, and then completes the pending call: success with a fixed text, failure with a
 * FlutterError.
 */
package com.fh.fh_flutter_ad_plugin

import android.util.Log
import com.fh.library.advert.callback.BaseLoadCallback
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Replies to showInterstitialAd once, from whichever of onFinish and onError comes first.
 */
internal class InterstitialLoadCallback(
    private val location: String,
    private val callback: (Result<String>) -> Unit,
    private val api: AdInitHostApiImpl
) : BaseLoadCallback {
    private val replied = AtomicBoolean(false)

    override fun onFinish() {
        // compareAndSet flips the flag atomically, so a late or repeated callback returns here
        // without replying twice.
        if (!replied.compareAndSet(false, true)) return
        Log.d(TAG, "插屏广告结束: location=$location")
        api.flutterApi?.onAdShowSuccess(AdType.INTERSTITIAL) {}
        callback(Result.success("插屏广告结束"))
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        if (!replied.compareAndSet(false, true)) return
        Log.e(TAG, "插屏广告加载失败: location=$location, errorCode=$errorCode, errorMsg=$errorMsg")
        // The SDK code becomes the error code: 102 for location nowhere is replied as ["102",
        // message, "location=nowhere"], as the tests expect.
        val error = AdError(errorCode.toLong(), errorMsg ?: "插屏广告加载失败", "location=$location")
        api.flutterApi?.onAdShowError(AdType.INTERSTITIAL, error) {}
        callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
    }

    companion object {
        private const val TAG = "InterstitialLoadCallback"
    }
}
