// Stand-in for the card ad SDK's (an ad service's) loader: a placeholder card for a configured
// location, its size reported through onUpdateSuccess; a click on it runs one inner-page visit.
package com.fh.xbanner

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.fh.library.advert.loader.AdvertLoader
import com.fh.library.tools.database.DataBaseLoader
import com.fh.xbanner.callback.InnerPageCallBack

object FhBannerLoader {
    const val CARD_WIDTH = 720
    const val CARD_HEIGHT = 240

    fun get() = this

    fun initBanner(location: String, banner: FhBanner, activity: Activity, userId: String, callback: InnerPageCallBack) {
        checkNotNull(DataBaseLoader.getAdvert(location)) { "no card advert configured for location $location" }
        val card = AdvertLoader.placeholder(activity, "AD $location", Color.rgb(0x00, 0x69, 0x5C))
        card.setOnClickListener {
            if (banner.showCallback?.onRequestPopInnerPage() != true) return@setOnClickListener
            val start = System.currentTimeMillis()
            callback.onShow(location)
            callback.onClick(location)
            val end = System.currentTimeMillis()
            callback.onClose(start, end, end - start, 1, 1)
        }
        banner.addView(card, CARD_WIDTH, CARD_HEIGHT)
        Handler(Looper.getMainLooper()).post { banner.showCallback?.onUpdateSuccess(location, CARD_WIDTH, CARD_HEIGHT) }
    }
}
