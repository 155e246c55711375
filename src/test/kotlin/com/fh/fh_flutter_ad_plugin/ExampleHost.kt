/*
 * Drives one session through AdHarness: getOaid before and after initAdSdk, each full-screen ad, a
 * preload, a banner and a card view with a click on the card, then setVip and a second splash.
 * System properties pick other example files and ad locations, falling back to the defaults given
 * here.
 */
package com.fh.fh_flutter_ad_plugin

import android.view.ViewGroup
import com.fh.library.config.FhLibInit
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example host: the local ad server on the example files, FhFlutterAdPlugin on the engine
 * stand-in with an activity, and the calls a Dart app makes, printing every reply and every event.
 * Run: mvn -B -q test -Dtest=ExampleHost (properties: see README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Called first so every call below runs with the library already initialised.
        FhLibInit.init("Example App", "example-um-key")
        val h = AdHarness(
            File(System.getProperty("adverts", "example/advert-list.json")).readText(),
            File(System.getProperty("config", "example/app-config.json")).readText(),
            verbose = true
        )
        fun dart(method: String, vararg args: Any?) {
            println("$method${args.toList()}")
            println("  reply  ${h.call(method, *args)}")
        }
        dart("getOaid")
        dart("initAdSdk", AdInitConfig(h.hostUrl, false))
        dart("getOaid")
        dart("showSplashAd")
        dart("showInterstitialAd", System.getProperty("interstitial", "home_insert"))
        dart("showRewardAd", System.getProperty("reward", "task_reward"))
        dart("preloadAd", AdType.BANNER)
        println("BannerAdView")
        val banner = h.createView(BANNER_VIEW, 1, mapOf("location" to System.getProperty("banner", "home_banner")))
        println("  shown  ${(banner.getView() as ViewGroup).childCount} ad view(s)")
        println("CardAdView, then a click on the card")
        val card = h.createView(CARD_VIEW, 2, mapOf("location" to System.getProperty("card", "mine_card"), "userId" to "example-user"))
        // Runs pending main-looper work before the click below, which goes to the first child of
        // the card's first child; the safe casts skip the click instead of failing if the layout
        // differs.
        h.idle()
        ((card.getView() as ViewGroup).getChildAt(0) as? ViewGroup)?.getChildAt(0)?.performClick()
        dart("setVip", true)
        // Repeated after setVip(true) to print the splash answer for a VIP user.
        dart("showSplashAd")
        h.close()
    }
}
