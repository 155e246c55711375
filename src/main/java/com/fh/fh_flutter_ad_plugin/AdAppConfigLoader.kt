/*
 * Logs the host URL, then requests the app config from FhNetLoader with a new AppConfigCallback
 * for the answer.
 */
package com.fh.fh_flutter_ad_plugin

import android.util.Log
import com.fh.library.tools.net.FhNetLoader

/**
 * Fetches the app config; [AppConfigCallback] caches it in [AdRuntimeCache.settingsJson].
 */
object AdAppConfigLoader {
    fun getConfig(hostUrl: String) {
        Log.d("AdAppConfigLoader", "getConfig: $hostUrl")
        FhNetLoader.getAppConfig(AppConfigCallback())
    }
}
