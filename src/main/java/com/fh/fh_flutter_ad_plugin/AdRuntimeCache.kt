/*
 * Holds process-wide JSON strings, defaulting to "[]" and "{}"; @Volatile makes each write visible
 * to every thread.
 */
package com.fh.fh_flutter_ad_plugin

/**
 * The latest ad list JSON and settings JSON of this process.
 */
object AdRuntimeCache {
    @Volatile
    private var adListJson: String = "[]"

    @Volatile
    var settingsJson: String = "{}"

    fun setAdListJson(json: String) {
        adListJson = json
    }

    fun getAdListJson(): String = adListJson
}
