/*
 * Bridges Flutter host-API calls to an Android ad SDK. initAdSdk records the VIP flag and host
 * URL, fetches the ad list over the network, caches it as JSON and in LitePal, then starts the SDK
 * on the UI thread. Every outcome is reported both through the pending callback and through
 * flutterApi events. isAdSdkInitialized is the shared gate: each initAdSdk call clears it, and
 * only a successful SDK start with an advert location of "open" sets it, so show calls fail with
 * 2001 until then. Show calls also need the Activity kept by the ActivityAware hooks, and each one
 * replies exactly once via an AtomicBoolean shared by SDK callbacks and a watchdog.
 */
package com.fh.fh_flutter_ad_plugin

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout

import com.fh.library.advert.callback.BaseLoadCallback
import com.fh.library.advert.callback.RewardLoadCallback
import com.fh.library.advert.init.AdvertInitiator
import com.fh.library.advert.interfacer.VipStatusInterface
import com.fh.library.advert.loader.AdvertLoader
import com.fh.library.config.FhLibConfig
import com.fh.library.config.FhLibInit
import com.fh.library.tools.callback.Callback
import com.fh.library.tools.database.DataBaseLoader
import com.fh.library.tools.net.FhNetLoader
import com.fh.library.tools.net.model.AdvertModel
import com.google.gson.Gson

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import java.util.concurrent.atomic.AtomicBoolean

import org.litepal.LitePal

/**
 * Native host API bridge between Flutter and the Android ad SDKs.
 */
class AdInitHostApiImpl : AdInitHostApi, ActivityAware, VipStatusInterface {

    /**
     * Set on attach and reattach, cleared on both detach hooks; while null, show calls fail with
     * 3001, 3002 or 3003, and initialisation ends with 1004.
     */
    private var activity: Activity? = null
    /**
     * Preferred over the activity's applicationContext wherever both are available.
     */
    private var context: Context? = null
    /**
     * Returned by isUserVip, which the SDK can query because this instance is handed to initSdk as
     * its VipStatusInterface; written by initAdSdk and setVip.
     */
    private var isVip: Boolean = false
    /**
     * Full-screen splash overlay currently attached to the decor view, or null when none is shown.
     */
    private var adContainer: FrameLayout? = null
    private var adConfigList: List<AdvertModel> = emptyList()

    /**
     * Every use is null-safe, so Dart events are silently dropped until setFlutterApi has run.
     */
    internal var flutterApi: AdInitFlutterApi? = null
    /**
     * Gate read by all show methods and preloadAd; only the SDK success branch with an "open"
     * location sets it to true.
     */
    internal var isAdSdkInitialized = false

    fun setFlutterApi(api: AdInitFlutterApi) {
        this.flutterApi = api
    }

    fun setContext(ctx: Context) {
        this.context = ctx
    }

    /**
     * Clearing the gate first means a re-init keeps shows blocked until the new attempt succeeds.
     * Init outcomes always arrive as Result.success, with failure carried inside AdInitResult as
     * an AdError.
     */
    override fun initAdSdk(config: AdInitConfig, callback: (Result<AdInitResult>) -> Unit) {
        Log.d(TAG, "initAdSdk called with hostUrl: ${config.hostUrl}, isVip: ${config.isVip}")
        isAdSdkInitialized = false
        isVip = config.isVip ?: false

        val appContext = context ?: activity?.applicationContext
        // If no consent flag is stored, it is written now, so consent-gated calls such as getOaid
        // work after this init call.
        if (appContext != null && !PrivacyConsent.hasAgreed(appContext)) {
            Log.w(TAG, "原生未读到隐私标记，Flutter 已调用 initAdSdk，继续初始化")
            PrivacyConsent.markAgreed(appContext)
        }

        // A non-empty host is stored in FhLibConfig.ADV_HOST before the fetch so later requests
        // use it, and the return skips the error path. A null or empty host falls through to error
        // 1001 with an empty cached list.
        config.hostUrl?.takeIf { it.isNotEmpty() }?.let { hostUrl ->
            FhLibConfig.ADV_HOST = hostUrl
            Log.d(TAG, "设置广告服务器地址: $hostUrl")
            AdAppConfigLoader.getConfig(hostUrl)
            initAdvertEnv(callback)
            return
        }

        AdRuntimeCache.setAdListJson("[]")
        val error = AdError(1001, "hostUrl不能为空", null)
        callback(Result.success(AdInitResult(false, error, null)))
        flutterApi?.onAdSdkInitError(error) {}
    }

    /**
     * VIP users get success with a null list and no SDK start, so the gate stays false and later
     * show calls answer 2001.
     */
    private fun initAdvertEnv(callback: (Result<AdInitResult>) -> Unit) {
        Log.d(TAG, "initAdvertEnv: 开始获取广告列表")
        if (isVip) {
            Log.d(TAG, "VIP用户,跳过广告列表和广告SDK初始化")
            AdRuntimeCache.setAdListJson("[]")
            callback(Result.success(AdInitResult(true, null, null)))
            return
        }
        getAdvertList(callback)
    }

    /**
     * Clearing the cached JSON and all stored AdvertModel rows before fetching means a failed
     * fetch never leaves the previous list behind.
     */
    private fun getAdvertList(callback: (Result<AdInitResult>) -> Unit) {
        Log.d(TAG, "getAdvertList: 开始获取广告列表")
        AdRuntimeCache.setAdListJson("[]")
        LitePal.deleteAll(AdvertModel::class.java)

        FhNetLoader.getAdvertList(object : Callback<List<AdvertModel>> {
            override fun onSuccess(modelList: List<AdvertModel>?) {
                Log.d(TAG, "getAdvertList onSuccess: ${modelList?.size} 条广告配置")

                // An empty or null list counts as success with "[]", but the SDK is not started
                // and the gate stays false.
                if (modelList.isNullOrEmpty()) {
                    AdRuntimeCache.setAdListJson("[]")
                    adConfigList = emptyList()
                    isAdSdkInitialized = false
                    callback(Result.success(AdInitResult(true, null, "[]")))
                    flutterApi?.onAdListReceived("[]") {}
                    return
                }

                adConfigList = modelList
                // The list is cached and sent to Dart before the SDK starts, so Dart receives it
                // even when a later step fails; this jsonStr is attached to every result below.
                val jsonStr = Gson().toJson(modelList)
                AdRuntimeCache.setAdListJson(jsonStr)
                Log.d(TAG, "广告列表JSON: $jsonStr")
                flutterApi?.onAdListReceived(jsonStr) {}

                // Rows are saved before DataBaseLoader.getAdvertAppId is queried; a null answer
                // from it ends the flow with error 1003.
                LitePal.saveAll(modelList)

                val appId = DataBaseLoader.getAdvertAppId()
                if (appId == null) {
                    val error = AdError(1003, "获取广告AppId失败", "DataBaseLoader.getAdvertAppId() == null")
                    callback(Result.success(AdInitResult(false, error, jsonStr)))
                    flutterApi?.onAdSdkInitError(error) {}
                    return
                }

                // Case-insensitive check, so "open" or "OPEN" both give true; it is computed here
                // but only applied inside the SDK success callback.
                val isOpenAdvert = appId.advert_location.equals("open", true)
                Log.d(TAG, "广告开启状态: $isOpenAdvert, AppId: ${appId.advert_param_0}")

                // Local snapshot, so a detach during the asynchronous SDK start cannot null the
                // activity used by the callbacks.
                val currentActivity = activity
                if (currentActivity != null) {
                    currentActivity.runOnUiThread {
                        val ctx = context ?: currentActivity.applicationContext
                        // Only reached when both the stored context and the activity's application
                        // context are null.
                        if (ctx == null) {
                            val error = AdError(1004, "Context为空", "context == null")
                            callback(Result.success(AdInitResult(false, error, jsonStr)))
                            flutterApi?.onAdSdkInitError(error) {}
                            return@runOnUiThread
                        }

                        // Passing this instance gives the SDK access to isUserVip.
                        AdvertInitiator.get().initSdk(
                            ctx,
                            appId.advert_param_0,
                            FhLibInit.getAppName(),
                            this@AdInitHostApiImpl,
                            object : AdvertInitiator.InitSDKCallback {
                                override fun success() {
                                    Log.d(TAG, "AdvertInitiator.initSdk success")
                                    // Success is re-posted to the UI thread before the gate and
                                    // both replies are updated.
                                    currentActivity.runOnUiThread {
                                        // The SDK started, but a location other than "open" still
                                        // ends as failure 1005, with the gate left false.
                                        if (!isOpenAdvert) {
                                            isAdSdkInitialized = false
                                            val error = AdError(1005, "广告未开启", "isOpenAdvert == false")
                                            callback(Result.success(AdInitResult(false, error, jsonStr)))
                                            flutterApi?.onAdSdkInitError(error) {}
                                        } else {
                                            isAdSdkInitialized = true
                                            callback(Result.success(AdInitResult(true, null, jsonStr)))
                                            flutterApi?.onAdSdkInitSuccess {}
                                        }
                                    }
                                }

                                override fun fail(code: Int, message: String?) {
                                    Log.e(TAG, "AdvertInitiator.initSdk fail: code=$code, message=$message")
                                    isAdSdkInitialized = false
                                    // The SDK's Int code is widened to Long for AdError, and a
                                    // null message gets a default text.
                                    val error = AdError(code.toLong(), message ?: "广告SDK初始化失败", "AdvertInitiator.initSdk fail")
                                    callback(Result.success(AdInitResult(false, error, jsonStr)))
                                    flutterApi?.onAdSdkInitError(error) {}
                                }
                            }
                        )
                    }
                    return
                }

                // Reached only when no activity was attached at the moment the list arrived.
                val error = AdError(1004, "Activity为空，广告SDK暂时无法初始化", "activity == null")
                callback(Result.success(AdInitResult(false, error, jsonStr)))
                flutterApi?.onAdSdkInitError(error) {}
            }

            override fun onError(error: String?) {
                Log.e(TAG, "getAdvertList onError: $error")
                val errorMessage = error.orEmpty()
                // The network layer can report an empty list as an error; for example, error text
                // containing "code":200 and "data":[] is treated like the empty-list success
                // above. Any other error becomes 1006, with the raw text in details and
                // onAdListError instead of onAdSdkInitError.
                if (errorMessage.contains("\"data\":[]") && errorMessage.contains("\"code\":200")) {
                    AdRuntimeCache.setAdListJson("[]")
                    adConfigList = emptyList()
                    isAdSdkInitialized = false
                    callback(Result.success(AdInitResult(true, null, "[]")))
                    flutterApi?.onAdListReceived("[]") {}
                    return
                }

                AdRuntimeCache.setAdListJson("[]")
                val errorObj = AdError(1006, "获取广告列表失败", error)
                callback(Result.success(AdInitResult(false, errorObj, null)))
                flutterApi?.onAdListError(errorObj) {}
            }
        })
    }

    override fun isUserVip(): Boolean = isVip

    /**
     * Called from the UI thread, Activity.runOnUiThread runs the block immediately, so the overlay
     * is gone before the caller continues. With no attached activity, nothing runs.
     */
    internal fun removeSplashContainer() {
        activity?.runOnUiThread {
            adContainer?.let {
                Log.d(TAG, "准备移除开屏广告容器")
                (it.parent as? ViewGroup)?.removeView(it)
                Log.d(TAG, "开屏广告容器已移除")
            }
            adContainer = null
        }
    }

    override fun showSplashAd(callback: (Result<String>) -> Unit) {
        Log.d(TAG, "showSplashAd called")
        // The helper has already replied with 2001 when it returns false.
        if (!checkAdSdkInitialized(AdType.SPLASH, callback)) return

        val currentActivity = activity
        if (currentActivity == null) {
            val error = AdError(3001, "Activity 为空，无法展示开屏", null)
            flutterApi?.onAdShowError(AdType.SPLASH, error) {}
            callback(Result.failure(FlutterError(error.code.toString(), error.message, null)))
            return
        }

        currentActivity.runOnUiThread {
            // Shared by onFinish, onError, the watchdog and the catch block; whichever calls
            // compareAndSet first replies, and all later ones return silently.
            val finished = AtomicBoolean(false)
            try {
                // Removes any earlier overlay so at most one splash container sits on the decor
                // view.
                removeSplashContainer()
                // The overlay is added to the decor view so it covers the Flutter surface. Being
                // clickable and focusable with a white background keeps touches and content below
                // hidden, and elevation 100 draws it above sibling views.
                val container = currentActivity.window.decorView as ViewGroup
                val layout = FrameLayout(currentActivity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.WHITE)
                    isClickable = true
                    isFocusable = true
                    elevation = 100f
                }
                adContainer = layout
                container.addView(layout)
                Log.d(TAG, "开屏广告容器已创建并添加到视图层级")

                // adContainer was just set to layout, so the SDK renders into the new overlay.
                AdvertLoader.get().loadSplash("open", currentActivity, adContainer, object : BaseLoadCallback {
                    override fun onFinish() {
                        if (!finished.compareAndSet(false, true)) {
                            return
                        }
                        Log.d(TAG, "showSplashAd onFinish() - 广告流程结束")
                        // The overlay is removed before Dart is told the splash ended.
                        removeSplashContainer()
                        flutterApi?.onAdShowSuccess(AdType.SPLASH) {}
                        callback(Result.success("开屏广告结束"))
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        if (!finished.compareAndSet(false, true)) {
                            return
                        }
                        Log.e(TAG, "showSplashAd onError() code: $errorCode, msg: $errorMsg")
                        removeSplashContainer()
                        val message = errorMsg ?: "开屏广告未知错误"
                        val error = AdError(errorCode.toLong(), message, null)
                        flutterApi?.onAdShowError(AdType.SPLASH, error) {}
                        callback(Result.failure(FlutterError(errorCode.toString(), message, null)))
                    }
                })

                // Watchdog: fail the call if the SDK never reports back.
                adContainer?.postDelayed({
                    // Claiming the flag here also makes a late onFinish or onError from the SDK a
                    // no-op after the 20_000 ms timeout.
                    if (!finished.compareAndSet(false, true)) {
                        return@postDelayed
                    }
                    Log.e(TAG, "showSplashAd watchdog timeout")
                    removeSplashContainer()
                    val timeoutError = AdError(3008, "开屏广告加载超时", "timeout=${SPLASH_WATCHDOG_MS}ms")
                    flutterApi?.onAdShowError(AdType.SPLASH, timeoutError) {}
                    callback(Result.failure(FlutterError(timeoutError.code.toString(), timeoutError.message, timeoutError.details)))
                }, SPLASH_WATCHDOG_MS)
            } catch (e: Exception) {
                // The flag is claimed here too, so an already-posted watchdog cannot send a second
                // reply after the exception is reported.
                if (finished.compareAndSet(false, true)) {
                    Log.e(TAG, "创建开屏容器或调用SDK失败", e)
                    removeSplashContainer()
                    handleAdShowError(AdType.SPLASH, e, callback)
                }
            }
        }
    }

    /**
     * An empty location and a missing activity both give error 3002. The reply is left to
     * InterstitialLoadCallback, which receives the callback and this instance.
     */
    override fun showInterstitialAd(location: String, callback: (Result<String>) -> Unit) {
        Log.d(TAG, "showInterstitialAd called with location: $location")
        if (!checkAdSdkInitialized(AdType.INTERSTITIAL, callback)) return

        if (location.isEmpty()) {
            val error = AdError(3002, "location不能为空", null)
            callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            flutterApi?.onAdShowError(AdType.INTERSTITIAL, error) {}
            return
        }

        val currentActivity = activity
        if (currentActivity == null) {
            val error = AdError(3002, "Activity为空，无法展示插屏广告", null)
            callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            flutterApi?.onAdShowError(AdType.INTERSTITIAL, error) {}
            return
        }

        try {
            currentActivity.runOnUiThread {
                AdvertLoader.get().loadInsert(location, currentActivity, InterstitialLoadCallback(location, callback, this))
            }
        } catch (e: Exception) {
            Log.e(TAG, "插屏广告展示失败", e)
            handleAdShowError(AdType.INTERSTITIAL, e, callback)
        }
    }

    /**
     * The gate is checked inline: an uninitialised SDK gets a 2001 failure without an
     * onAdShowError event.
     */
    override fun showRewardAd(location: String, callback: (Result<RewardAdResult>) -> Unit) {
        Log.d(TAG, "showRewardAd called with location: $location")
        if (!isAdSdkInitialized) {
            val error = AdError(2001, "广告SDK未初始化", null)
            callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            return
        }

        if (location.isEmpty()) {
            val error = AdError(3003, "location不能为空", null)
            callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            flutterApi?.onAdShowError(AdType.REWARD, error) {}
            return
        }

        val currentActivity = activity
        if (currentActivity == null) {
            val error = AdError(3003, "Activity为空，无法展示激励视频广告", null)
            callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            flutterApi?.onAdShowError(AdType.REWARD, error) {}
            return
        }

        // finishSuccess and finishError share this flag, so only the first outcome among the SDK
        // callbacks, the watchdog and the catch block reaches the callback.
        val callbackDone = AtomicBoolean(false)
        fun finishSuccess(result: RewardAdResult) {
            if (callbackDone.compareAndSet(false, true)) {
                callback(Result.success(result))
            }
        }

        fun finishError(error: AdError) {
            if (callbackDone.compareAndSet(false, true)) {
                flutterApi?.onAdShowError(AdType.REWARD, error) {}
                callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            }
        }

        try {
            currentActivity.runOnUiThread {
                AdvertLoader.get().loadReward(location, currentActivity, object : RewardLoadCallback {
                    override fun onFinish() {
                        Log.d(TAG, "激励视频播放完成: location=$location")
                        flutterApi?.onAdShowSuccess(AdType.REWARD) {}
                        // Full playback replies with rewarded true, isFinish true, and also sends
                        // onAdShowSuccess.
                        finishSuccess(RewardAdResult(true, isFinish = true, isSkip = false))
                    }

                    override fun onSkip() {
                        Log.d(TAG, "用户跳过激励视频: location=$location")
                        flutterApi?.onAdClosed(AdType.REWARD) {}
                        // A skip is still a successful reply, with rewarded false and isSkip true;
                        // Dart gets onAdClosed rather than an error event.
                        finishSuccess(RewardAdResult(false, isFinish = false, isSkip = true))
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        Log.e(TAG, "激励视频加载失败: location=$location, errorCode=$errorCode, errorMsg=$errorMsg")
                        finishError(AdError(errorCode.toLong(), errorMsg ?: "激励视频加载失败", "location=$location"))
                    }
                })

                // Watchdog: fail the call if the SDK never reports back.
                Handler(Looper.getMainLooper()).postDelayed({
                    // get() only skips the log when already done; finishError's compareAndSet
                    // still decides the race after the 45_000 ms delay.
                    if (!callbackDone.get()) {
                        Log.e(TAG, "showRewardAd watchdog timeout location=$location")
                        finishError(
                            AdError(
                                3008,
                                "激励视频加载超时",
                                "timeout=${REWARD_WATCHDOG_MS}ms,location=$location"
                            )
                        )
                    }
                }, REWARD_WATCHDOG_MS)
            }
        } catch (e: Exception) {
            Log.e(TAG, "激励视频广告展示失败", e)
            // Failure 3003 with the exception message as details, sent only if nothing has replied
            // yet.
            finishError(AdError(3003, "激励视频展示失败", e.message))
        }
    }

    /**
     * Without stored consent the reply is a successful empty string. A null key from
     * FhLibInit.getUmKey also becomes "", and a thrown exception becomes FlutterError "4001".
     */
    override fun getOaid(callback: (Result<String>) -> Unit) {
        Log.d(TAG, "getOaid called")
        val appContext = context ?: activity?.applicationContext
        if (appContext != null && !PrivacyConsent.hasAgreed(appContext)) {
            Log.w(TAG, "隐私未同意，拒绝返回 OAID")
            callback(Result.success(""))
            return
        }
        try {
            val oaid = FhLibInit.getUmKey() ?: ""
            Log.d(TAG, "获取OAID成功: $oaid")
            callback(Result.success(oaid))
        } catch (e: Exception) {
            Log.e(TAG, "获取OAID失败", e)
            callback(Result.failure(FlutterError("4001", "获取OAID失败", e.message)))
        }
    }

    /**
     * Only the flag changes, and isUserVip returns the new value at once; the gate and the cached
     * list are left as they are.
     */
    override fun setVip(isVip: Boolean) {
        Log.d(TAG, "setVip called: $isVip")
        this.isVip = isVip
    }

    override fun preloadAd(adType: AdType) {
        Log.d(TAG, "preloadAd called for type: $adType")
        if (!isAdSdkInitialized) {
            Log.w(TAG, "广告SDK未初始化,无法预加载")
            return
        }
        Log.d(TAG, "广告预加载: $adType")
    }

    /**
     * Returns false after replying with 2001 and sending onAdShowError, so callers just return.
     */
    private fun checkAdSdkInitialized(adType: AdType, callback: (Result<String>) -> Unit): Boolean {
        if (!isAdSdkInitialized) {
            val error = AdError(2001, "广告SDK未初始化", null)
            flutterApi?.onAdShowError(adType, error) {}
            callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
            return false
        }
        return true
    }

    private fun handleAdShowError(adType: AdType, e: Exception, callback: (Result<String>) -> Unit) {
        // Used as an expression with no else branch, so this when must name every AdType; the
        // codes run from SPLASH 3001 to FEED 3005.
        val errorCode = when (adType) {
            AdType.SPLASH -> 3001L
            AdType.INTERSTITIAL -> 3002L
            AdType.REWARD -> 3003L
            AdType.BANNER -> 3004L
            AdType.FEED -> 3005L
        }
        val error = AdError(errorCode, "广告展示失败", e.message)
        flutterApi?.onAdShowError(adType, error) {}
        callback(Result.failure(FlutterError(error.code.toString(), error.message, error.details)))
    }

    /**
     * In-flight show and init flows keep their own activity snapshot, so these hooks affect only
     * calls that start later.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Log.d(TAG, "onAttachedToActivity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        Log.d(TAG, "onDetachedFromActivityForConfigChanges")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        Log.d(TAG, "onReattachedToActivityForConfigChanges")
    }

    override fun onDetachedFromActivity() {
        activity = null
        Log.d(TAG, "onDetachedFromActivity")
    }

    companion object {
        private const val TAG = "AdInitHostApiImpl"
        /**
         * Splash waits 20 s for an SDK result before failing with 3008.
         */
        private const val SPLASH_WATCHDOG_MS = 20_000L
        /**
         * Reward waits 45 s before failing with 3008, with the location included in details.
         */
        private const val REWARD_WATCHDOG_MS = 45_000L
    }
}
