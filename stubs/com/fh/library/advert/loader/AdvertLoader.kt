// Stand-in for the ad SDK's (an ad service's) ad loader. Ads are plain placeholder views: splash and
// banner in the given container, insert and reward over the activity's content. Splash, insert and
// reward end by themselves after PLAY_MS; a click on a reward ad before then skips it. The banner stays.
package com.fh.library.advert.loader

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView
import com.fh.library.advert.callback.BaseLoadCallback
import com.fh.library.advert.callback.RewardLoadCallback
import com.fh.library.advert.init.AdvertInitiator
import com.fh.library.tools.database.DataBaseLoader

object AdvertLoader {
    const val ERROR_NOT_INITIALISED = 101
    const val ERROR_NO_ADVERT = 102
    const val PLAY_MS = 3_000L

    fun get() = this

    fun loadSplash(location: String, activity: Activity, container: ViewGroup?, callback: BaseLoadCallback) =
        play(location, activity, container, Color.rgb(0x15, 0x65, 0xC0), callback)

    fun loadInsert(location: String, activity: Activity, callback: BaseLoadCallback) =
        play(location, activity, null, Color.rgb(0xBF, 0x36, 0x0C), callback)

    fun loadReward(location: String, activity: Activity, callback: RewardLoadCallback) =
        play(location, activity, null, Color.rgb(0x2E, 0x7D, 0x32), callback)

    fun loadBanner(location: String, activity: Activity, container: ViewGroup, callback: BaseLoadCallback) {
        if (show(location, activity, container, Color.rgb(0x6A, 0x1B, 0x9A), callback) != null) callback.onFinish()
    }

    /** A solid placeholder with a word on it, white on a dark colour. */
    internal fun placeholder(context: Context, label: String, color: Int) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
    }

    private fun play(location: String, activity: Activity, container: ViewGroup?, color: Int, callback: BaseLoadCallback) {
        val ad = show(location, activity, container, color, callback) ?: return
        val handler = Handler(Looper.getMainLooper())
        fun end(skipped: Boolean) {
            handler.removeCallbacksAndMessages(null)
            (ad.parent as? ViewGroup)?.removeView(ad)
            if (skipped) (callback as RewardLoadCallback).onSkip() else callback.onFinish()
        }
        handler.postDelayed({ end(false) }, PLAY_MS)
        if (callback is RewardLoadCallback) ad.setOnClickListener { end(true) }
    }

    /** Adds the placeholder and returns it, or tells the callback why none shows and returns null. */
    private fun show(location: String, activity: Activity, container: ViewGroup?, color: Int, callback: BaseLoadCallback): View? {
        when {
            !AdvertInitiator.initialized -> callback.onError(ERROR_NOT_INITIALISED, "advert SDK not initialised")
            AdvertInitiator.vipStatus?.isUserVip() == true -> callback.onFinish()
            DataBaseLoader.getAdvert(location) == null ->
                callback.onError(ERROR_NO_ADVERT, "no advert configured for location $location")
            else -> return placeholder(activity, "AD $location", color).also {
                (container ?: activity.requireViewById<ViewGroup>(android.R.id.content)).addView(it, MATCH_PARENT, MATCH_PARENT)
            }
        }
        return null
    }
}
