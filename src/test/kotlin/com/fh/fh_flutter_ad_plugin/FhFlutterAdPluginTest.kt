/*
 * Exercises the plugin end to end through AdHarness under Robolectric: each test starts its own
 * local server and engine, talks over the channels as Dart would, and checks replies, recorded
 * events and the views added to the activity. harness() keeps every harness so stopServers can
 * close them after each test, and ready() gives one whose initAdSdk succeeded with events cleared.
 * Error replies are compared as [code as text, message, details] lists built by errorReply.
 */
package com.fh.fh_flutter_ad_plugin

import android.content.Context
import android.view.ViewGroup
import com.fh.library.advert.init.AdvertInitiator
import com.fh.library.advert.loader.AdvertLoader
import com.fh.library.config.FhLibInit
import com.fh.library.tools.net.model.AdvertModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FhFlutterAdPluginTest {
    private val harnesses = mutableListOf<AdHarness>()

    @After
    fun stopServers() = harnesses.forEach { it.close() }

    private fun harness(adverts: String = EXAMPLE_ADVERTS, withActivity: Boolean = true) =
        AdHarness(adverts, withActivity = withActivity).also { harnesses += it }

    /**
     * The tests expect initAdSdk to reply with one AdInitResult even on failure, so single()
     * unwraps it; an error triple would make single() throw.
     */
    private fun AdHarness.init(host: String = hostUrl, isVip: Boolean = false) =
        call("initAdSdk", AdInitConfig(host, isVip)).single() as AdInitResult

    /** A harness whose SDK initialised, with its events cleared. */
    private fun ready() = harness().apply {
        assertTrue(init().success)
        events.clear()
    }

    /**
     * Wraps rows in the served response shape {"code":200,"data":[...]}; with no rows it gives an
     * empty data array.
     */
    private fun adverts(vararg rows: String) = """{"code":200,"data":[${rows.joinToString(",")}]}"""

    /**
     * Matches wrapError for a FlutterError whose code is the number as text, e.g. 2001 gives
     * ["2001", message, null].
     */
    private fun errorReply(code: Long, message: String, details: String? = null) = listOf(code.toString(), message, details)

    @Test
    fun startAnswersOnHostChannelsReachesDartAndRegistersBothViewTypes() {
        val h = harness()
        val error = AdError(1001, "hostUrl不能为空", null)
        // An empty host URL fails inside the AdInitResult with 1001, not as an error reply.
        assertEquals(AdInitResult(false, error, null), h.init(host = ""))
        assertEquals(listOf("onAdSdkInitError" to listOf(error)), h.events)
        // An empty location reaches Dart as an error on each view's channel; drop(1) skips the
        // init error already checked.
        h.createView(BANNER_VIEW, 1, mapOf("location" to ""))
        h.createView(CARD_VIEW, 2, mapOf("location" to ""))
        assertEquals(listOf("TTBannerAdOnError" to "location 不能为空", "CardAdOnError" to "location 不能为空"), h.events.drop(1))
    }

    @Test
    fun initAdSdkCachesConfigAndListAndInitialisesTheSdk() {
        // Reset first because AdRuntimeCache is a process-wide object shared with earlier tests.
        AdRuntimeCache.settingsJson = "{}"
        val h = harness()
        val result = h.init()
        val json = AdRuntimeCache.getAdListJson()
        assertEquals(AdInitResult(true, null, json), result)
        assertTrue(json.contains("\"advert_param_0\":\"example-app-id\""))
        // The example advert list is expected to store six AdvertModel rows through LitePal.
        assertEquals(6, LitePal.findAll(AdvertModel::class.java).size)
        assertEquals(listOf("onAdListReceived" to listOf(json), "onAdSdkInitSuccess" to null), h.events)
        // The config comes in later, so await waits until settingsJson leaves its default "{}".
        assertEquals("""{"free_time":30,"free_switch":1}""", h.await { AdRuntimeCache.settingsJson.takeIf { it != "{}" } })
    }

    @Test
    fun initAdSdkRepliesForEachOutcome() {
        val appId = """{"advert_type":"appid","advert_location":"open","advert_param_0":"id"}"""
        // With isVip true, success comes back with a null ad list; an empty data array gives "[]".
        assertEquals(AdInitResult(true, null, null), harness().init(isVip = true))
        assertEquals(AdInitResult(true, null, "[]"), harness(adverts()).init())
        // Each failure has its own code: 1003 for a list with only a splash row, 1004 with no
        // activity, 1005 when the appid row's location is close, and the SDK's blank-app-id code
        // when the id is a space.
        assertEquals(1003L, harness(adverts("""{"advert_type":"splash","advert_location":"open"}""")).init().error?.code)
        assertEquals(1004L, harness(adverts(appId), withActivity = false).init().error?.code)
        assertEquals(1005L, harness(adverts(appId.replace("\"open\"", "\"close\""))).init().error?.code)
        val blankId = harness(adverts(appId.replace("\"id\"", "\" \""))).init()
        assertEquals(AdvertInitiator.ERROR_BLANK_APP_ID.toLong(), blankId.error?.code)
        // A non-200 body fails with 1006, the raw body as details, and exactly one onAdListError
        // event.
        val failed = harness("""{"code":500,"msg":"down"}""")
        assertEquals(AdInitResult(false, AdError(1006, "获取广告列表失败", """{"code":500,"msg":"down"}"""), null), failed.init())
        assertEquals("onAdListError", failed.events.single().first)
    }

    @Test
    fun showSplashAdPlaysInAnOverlayThatIsRemovedBeforeTheReply() {
        val h = ready()
        val decor = h.activity!!.window.decorView as ViewGroup
        val children = decor.childCount
        // send rather than call, so the overlay can be counted while the splash is still playing.
        val reply = h.send("showSplashAd")
        assertEquals(children + 1, decor.childCount)
        // await advances the looper past the play time; the overlay is already gone when the reply
        // arrives.
        assertEquals(listOf("开屏广告结束"), h.await { reply.get() })
        assertEquals(children, decor.childCount)
        assertEquals(listOf("onAdShowSuccess" to listOf(AdType.SPLASH)), h.events)
    }

    @Test
    fun showInterstitialAdRepliesThroughInterstitialLoadCallback() {
        val h = ready()
        assertEquals(listOf("插屏广告结束"), h.call("showInterstitialAd", "home_insert"))
        val message = "no advert configured for location nowhere"
        // An unknown location passes the SDK's error 102 and its message through, with the
        // location as details.
        assertEquals(errorReply(102, message, "location=nowhere"), h.call("showInterstitialAd", "nowhere"))
        val error = AdError(AdvertLoader.ERROR_NO_ADVERT.toLong(), message, "location=nowhere")
        assertEquals(listOf("onAdShowSuccess" to listOf(AdType.INTERSTITIAL), "onAdShowError" to listOf(AdType.INTERSTITIAL, error)), h.events)
    }

    @Test
    fun showRewardAdRewardsAFullPlayButNotASkipOrAnError() {
        val h = ready()
        assertEquals(listOf(RewardAdResult(true, isFinish = true, isSkip = false)), h.call("showRewardAd", "task_reward"))
        val reply = h.send("showRewardAd", "task_reward")
        val content = h.activity!!.requireViewById<ViewGroup>(android.R.id.content)
        // Clicking the last child of the content view, the reward ad, skips it: not rewarded, not
        // finished, and the view is removed.
        content.getChildAt(content.childCount - 1).performClick()
        // Read without await, so the skip has to be answered within the click itself.
        assertEquals(listOf(RewardAdResult(false, isFinish = false, isSkip = true)), reply.get())
        assertEquals(0, content.childCount)
        assertEquals("102", h.call("showRewardAd", "nowhere")[0])
        // Three events: a full play, a skip that only closes, and the error for nowhere.
        assertEquals(listOf("onAdShowSuccess", "onAdClosed", "onAdShowError"), h.events.map { it.first })
    }

    @Test
    fun getOaidWithholdsTheKeyUntilConsentIsMarked() {
        FhLibInit.init("Example App", "um-key")
        val h = harness()
        // Before any initAdSdk getOaid answers with an empty string; after initAdSdk, even one
        // that fails on an empty host, it returns the key given to FhLibInit.
        assertEquals(listOf(""), h.call("getOaid"))
        h.init(host = "")
        assertEquals(listOf("um-key"), h.call("getOaid"))
    }

    @Test
    fun setVipIsReadByTheSdkThroughIsUserVip() {
        val h = ready()
        // setVip replies [null]; the VIP user's interstitial then ends at once, so the reply is
        // there without await.
        assertEquals(listOf(null), h.call("setVip", true))
        assertEquals(listOf("插屏广告结束"), h.send("showInterstitialAd", "home_insert").get())
    }

    @Test
    fun preloadAdAnswers() {
        assertEquals(listOf(null), ready().call("preloadAd", AdType.REWARD))
    }

    @Test
    fun bannerViewShowsTheSdkBannerOrReportsTheError() {
        val h = ready()
        val banner = h.createView(BANNER_VIEW, 1, mapOf("location" to "home_banner")).getView() as ViewGroup
        // One child means the banner ad was added into the view's container.
        assertEquals(1, banner.childCount)
        h.createView(BANNER_VIEW, 2, mapOf("location" to "nowhere"))
        // Only the error for nowhere is recorded; the successful banner sends nothing to Dart.
        assertEquals(listOf("TTBannerAdOnError" to "no advert configured for location nowhere"), h.events)
    }

    @Test
    fun cardViewReportsItsSizeAndTheInnerPageVisitOrTheError() {
        val h = ready()
        val card = h.createView(CARD_VIEW, 1, mapOf("location" to "mine_card", "userId" to "u1")).getView() as ViewGroup
        // Runs posted looper work before the click, which the expected events below depend on.
        h.idle()
        (card.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        fun page(type: String, value: String) = "CardInnerPage" to mapOf("location" to "mine_card", "pageType" to type, "value" to value)
        val update = "CardUpdate" to mapOf("location" to "mine_card", "width" to 720, "height" to 240)
        // Expected order: size update, show, click, then close with an empty value.
        assertEquals(listOf(update, page("onShow", "mine_card"), page("onClick", "mine_card"), page("close", "")), h.events)
        h.events.clear()
        h.createView(CARD_VIEW, 2, mapOf("location" to "nowhere"))
        assertEquals(listOf("CardAdOnError" to "no card advert configured for location nowhere"), h.events)
    }

    @Test
    fun showCallsBeforeInitReply2001AndOnlyRewardStaysSilent() {
        // No initAdSdk here, so every show call fails with 2001.
        val h = harness()
        assertEquals(errorReply(2001, "广告SDK未初始化"), h.call("showSplashAd"))
        assertEquals(errorReply(2001, "广告SDK未初始化"), h.call("showInterstitialAd", "home_insert"))
        assertEquals(errorReply(2001, "广告SDK未初始化"), h.call("showRewardAd", "task_reward"))
        // Only splash and interstitial raise onAdShowError before init; the reward failure appears
        // only in the reply.
        assertEquals(listOf(AdType.SPLASH, AdType.INTERSTITIAL), h.events.map { (it.second as List<*>)[0] })
    }

    @Test
    fun showCallsWithoutActivityOrLocationReplyTheirCodes() {
        val h = ready()
        // An empty location is rejected per ad type: 3002 for interstitial, 3003 for reward.
        assertEquals(errorReply(3002, "location不能为空"), h.call("showInterstitialAd", ""))
        assertEquals(errorReply(3003, "location不能为空"), h.call("showRewardAd", ""))
        // After detaching, each type replies its own code: 3001 splash, 3002 interstitial, 3003
        // reward.
        h.engine.detachActivity()
        assertEquals("3001", h.call("showSplashAd")[0])
        assertEquals("3002", h.call("showInterstitialAd", "home_insert")[0])
        assertEquals("3003", h.call("showRewardAd", "task_reward")[0])
        // Five errors: the two empty locations plus the three calls without an activity, each also
        // sent as an event.
        assertEquals(5, h.events.count { it.first == "onAdShowError" })
    }

    @Test
    fun privacyConsentCountsTrueTrueStringsAndOneOnly() {
        val context = RuntimeEnvironment.getApplication()
        // The file name and the "flutter." prefix of KEY are where Flutter's shared_preferences
        // plugin keeps its values.
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertFalse(PrivacyConsent.hasAgreed(context))
        // Boolean true, the string "TRUE", and 1 as Int or Long count as consent; "yes" does not.
        for ((value, agreed) in listOf(true to true, "TRUE" to true, 1 to true, 1L to true, "yes" to false)) {
            // clear() first, so only one value is present in each round.
            val editor = prefs.edit().clear()
            when (value) {
                is Boolean -> editor.putBoolean(KEY, value)
                is String -> editor.putString(KEY, value)
                is Int -> editor.putInt(KEY, value)
                is Long -> editor.putLong(KEY, value)
            }
            editor.commit()
            // The value's text labels a failing round.
            assertEquals("$value", agreed, PrivacyConsent.hasAgreed(context))
        }
    }

    private companion object {
        const val KEY = "flutter.privacy_agreed"
    }
}
