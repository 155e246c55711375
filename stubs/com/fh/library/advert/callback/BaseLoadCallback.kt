// Stand-in for the ad SDK's (an ad service's) load callbacks.
package com.fh.library.advert.callback

interface BaseLoadCallback {
    fun onFinish()

    fun onError(errorCode: Int, errorMsg: String?)
}

interface RewardLoadCallback : BaseLoadCallback {
    fun onSkip()
}
