// Stand-in for the ad SDK's (an ad service's) initialisation: a blank app id fails.
package com.fh.library.advert.init

import android.content.Context
import com.fh.library.advert.interfacer.VipStatusInterface

/**
 * Null or blank app ids clear initialized and fail; others store vipStatus and succeed.
 */
object AdvertInitiator {
    const val ERROR_BLANK_APP_ID = 100
    internal var initialized = false
    internal var vipStatus: VipStatusInterface? = null

    fun get() = this

    fun initSdk(context: Context, appId: String?, appName: String?, vipStatus: VipStatusInterface, callback: InitSDKCallback) {
        initialized = !appId.isNullOrBlank()
        if (!initialized) return callback.fail(ERROR_BLANK_APP_ID, "appId is blank")
        this.vipStatus = vipStatus
        callback.success()
    }

    interface InitSDKCallback {
        fun success()

        fun fail(code: Int, message: String?)
    }
}
