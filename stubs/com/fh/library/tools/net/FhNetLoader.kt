// Stand-in for the ad SDK's (an ad service's) net loader: HTTP GET on FhLibConfig.ADV_HOST plus
// ADVERT_LIST_PATH or APP_CONFIG_PATH, on a background thread; the callback runs on the main thread.
// A body {"code":200,"data":…} with non-empty data gives onSuccess with the data, any other body
// onError(body), a failed connection onError(message).
package com.fh.library.tools.net

import android.os.Handler
import android.os.Looper
import com.fh.library.config.FhLibConfig
import com.fh.library.tools.callback.Callback
import com.fh.library.tools.net.model.AdvertModel
import com.fh.library.tools.net.model.FreeTimeModel
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.net.URL
import kotlin.concurrent.thread

object FhNetLoader {
    const val ADVERT_LIST_PATH = "/api/advert/list"
    const val APP_CONFIG_PATH = "/api/app/config"
    private val EMPTY_DATA = setOf("null", "[]", "{}")

    fun getAdvertList(callback: Callback<List<AdvertModel>>) =
        get(ADVERT_LIST_PATH, object : TypeToken<List<AdvertModel>>() {}.type, callback)

    fun getAppConfig(callback: Callback<FreeTimeModel>) = get(APP_CONFIG_PATH, FreeTimeModel::class.java, callback)

    private fun <T> get(path: String, type: Type, callback: Callback<T>) {
        val url = FhLibConfig.ADV_HOST + path
        thread {
            val outcome = try {
                val body = URL(url).readText()
                try {
                    val json = JsonParser.parseString(body).asJsonObject
                    val data = json.get("data").takeIf { json.get("code").asInt == 200 && it.toString() !in EMPTY_DATA }
                    val model: T = Gson().fromJson(data ?: throw JsonParseException(body), type)
                    Runnable { callback.onSuccess(model) }
                } catch (e: RuntimeException) {
                    Runnable { callback.onError(body) }
                }
            } catch (e: IOException) {
                Runnable { callback.onError(e.message) }
            }
            Handler(Looper.getMainLooper()).post(outcome)
        }
    }
}
