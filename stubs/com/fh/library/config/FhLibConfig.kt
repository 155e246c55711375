// Stand-in for the ad SDK's (an ad service's) configuration.
package com.fh.library.config

import com.fh.library.tools.net.model.FreeTimeModel

object FhLibConfig {
    /** The ad server's base URL, set by the app before any fetch. */
    @JvmField
    var ADV_HOST: String = ""
    private var appConfig: FreeTimeModel? = null

    fun setAppConfig(model: FreeTimeModel) {
        appConfig = model
    }
}
