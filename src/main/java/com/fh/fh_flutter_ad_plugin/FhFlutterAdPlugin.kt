/*
 * Wires one AdInitHostApiImpl into the Flutter engine: on engine attach it gets the application
 * context and an AdInitFlutterApi, the host channels start answering, and two view factories are
 * registered. The activity field is updated on every ActivityAware callback, and each callback is
 * passed on to the host implementation so both see the same activity. The factories read the
 * activity only when a view is created, so creating a banner or card view while no activity is
 * attached fails.
 */
package com.fh.fh_flutter_ad_plugin

import android.app.Activity
import android.content.Context
import com.fh.fh_flutter_ad_plugin.banner.BannerAdView
import com.fh.fh_flutter_ad_plugin.card.CardAdView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Plugin entry: sets up the host API, the Flutter API and the banner and card view types, and hands
 * the activity on.
 */
class FhFlutterAdPlugin : FlutterPlugin, ActivityAware {
    private val hostApi = AdInitHostApiImpl()
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        // Context and Flutter API are set before setUp starts handling host calls.
        hostApi.setContext(binding.applicationContext)
        hostApi.setFlutterApi(AdInitFlutterApi(messenger))
        AdInitHostApi.setUp(messenger, hostApi)
        // The view type is CHANNEL_PREFIX with a trailing underscore removed; removeSuffix leaves
        // the prefix unchanged if it has none.
        binding.platformViewRegistry.registerViewFactory(
            BannerAdView.CHANNEL_PREFIX.removeSuffix("_"),
            viewFactory { activity, viewId, params -> BannerAdView(activity, messenger, viewId, params) }
        )
        binding.platformViewRegistry.registerViewFactory(
            CardAdView.CHANNEL_PREFIX.removeSuffix("_"),
            viewFactory { activity, viewId, params -> CardAdView(activity, messenger, viewId, params) }
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Passing null removes the handler from every host channel.
        AdInitHostApi.setUp(binding.binaryMessenger, null)
    }

    /**
     * Wraps a view constructor as a factory; creation params are decoded with
     * StandardMessageCodec, anything that is not a map becomes an empty map, and a missing
     * activity makes checkNotNull throw IllegalStateException.
     */
    private fun viewFactory(build: (Activity, Int, Map<String, Any?>) -> PlatformView) =
        object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Suppress("UNCHECKED_CAST")
            override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                build(checkNotNull(activity) { "ad views need an attached activity" }, viewId, args as? Map<String, Any?> ?: emptyMap())
        }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        hostApi.onAttachedToActivity(binding)
    }

    /**
     * A config-change detach clears the activity too, so views created before reattachment fail
     * the activity check.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        hostApi.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        hostApi.onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
        hostApi.onDetachedFromActivity()
    }
}
