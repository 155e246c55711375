/*
 * Receives the app-config result: a non-null model is stored in FhLibConfig and its Gson JSON is
 * cached in AdRuntimeCache.settingsJson, while a null model or an error caches "{}".
 */
package com.fh.fh_flutter_ad_plugin

import android.util.Log
import com.fh.library.config.FhLibConfig
import com.fh.library.tools.callback.Callback
import com.fh.library.tools.net.model.FreeTimeModel
import com.google.gson.Gson

/**
 * 获取应用配置的回调：打日志并把配置 JSON 缓存到 [AdRuntimeCache]。
 */
class AppConfigCallback internal constructor() : Callback<FreeTimeModel> {
    override fun onSuccess(model: FreeTimeModel?) {
        val settings = if (model == null) "{}" else Gson().toJson(model)
        if (model != null) {
            FhLibConfig.setAppConfig(model)
        }
        AdRuntimeCache.settingsJson = settings
        Log.d("AdAppConfigLoader", "getConfig onSuccess: $settings")
    }

    override fun onError(error: String?) {
        Log.e("AdAppConfigLoader", "getConfig onError: $error")
        // Overwrites any earlier value, so a failed reload discards settings cached by a previous
        // success.
        AdRuntimeCache.settingsJson = "{}"
    }
}
