// Stand-in for the ad SDK's (an ad service's) start-up: what the host app gives it, null before.
package com.fh.library.config

object FhLibInit {
    private var appName: String? = null
    private var umKey: String? = null

    fun init(appName: String, umKey: String) {
        this.appName = appName
        this.umKey = umKey
    }

    fun getAppName(): String? = appName

    fun getUmKey(): String? = umKey
}
