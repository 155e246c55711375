// Stand-in for the card ad SDK's (an ad service's) callbacks.
package com.fh.xbanner.callback

/**
 * Every hook does nothing; onRequestPopInnerPage returns false unless overridden.
 */
abstract class CardShowCallback {
    open fun onRequestPopInnerPage(): Boolean = false

    open fun onVideoPlaying(location: String?, mediaCode: Int) {}

    open fun onVideoComplete(location: String?, mediaCode: Int) {}

    open fun onUpdateSuccess(location: String?, width: Int, height: Int) {}
}

interface InnerPageCallBack {
    fun onClose(startTime: Long, endTime: Long, duration: Long, showCount: Long, clickCount: Long)

    fun onShow(value: String?)

    fun onClick(value: String)
}
