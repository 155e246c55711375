// Stand-in for the card ad SDK's (an ad service's) banner view.
package com.fh.xbanner

import android.app.Activity
import android.widget.FrameLayout
import com.fh.xbanner.callback.CardShowCallback

class FhBanner(activity: Activity) : FrameLayout(activity) {
    internal var showCallback: CardShowCallback? = null

    fun setShowCallback(callback: CardShowCallback) {
        showCallback = callback
    }
}
