// Stand-in for the Flutter engine, the host that loads this plug-in. It routes messages both ways
// between the Dart side (dartMessenger) and the platform side, keeps the registered view factories
// and creates a view from one as Dart's AndroidView does, and attaches plugins and then an activity, which it can detach.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import java.nio.ByteBuffer

class FlutterEngine(private val context: Context) {
    private class Side : BinaryMessenger {
        lateinit var peer: Side
        val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peer.handlers[channel]
            // Handlers run at once on the sending thread, whereas Flutter delivers messages
            // asynchronously.
            if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    private val dartSide = Side()
    private val platformSide = Side().also { it.peer = dartSide; dartSide.peer = it }
    private val factories = HashMap<String, PlatformViewFactory>()
    private val plugins = ArrayList<FlutterPlugin>()
    private var activity: Activity? = null

    /** The messenger that Dart code uses. */
    val dartMessenger: BinaryMessenger = dartSide

    fun addPlugin(plugin: FlutterPlugin) {
        plugins += plugin
        val registry = object : PlatformViewRegistry {
            override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
                factories.putIfAbsent(viewTypeId, factory) == null
        }
        // Unlike Flutter's engine, a plugin added while an activity is attached gets no
        // onAttachedToActivity.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context.applicationContext, platformSide, registry))
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
        val binding = object : ActivityPluginBinding {
            override val activity = activity
        }
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    /**
     * onDetachedFromActivityForConfigChanges and reattachment are never called here, unlike
     * Flutter on configuration changes.
     */
    fun detachActivity() {
        activity = null
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    /** What Dart's AndroidView(viewType, creationParams) does: the params cross the factory's codec. */
    fun createView(viewType: String, viewId: Int, creationParams: Any?): PlatformView {
        val factory = factories.getValue(viewType)
        val args = factory.createArgsCodec?.let { it.decodeMessage(it.encodeMessage(creationParams)) }
        return factory.create(activity ?: context, viewId, args)
    }
}
