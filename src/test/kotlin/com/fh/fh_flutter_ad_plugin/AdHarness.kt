/*
 * Runs a local HTTP server that serves the given advert list and app config on FhNetLoader's
 * paths, and answers every Flutter API channel on the Dart side by recording the event and
 * replying success. Tests drive the plugin through send or call, and await steps Robolectric's
 * main looper until a reply or value appears. createView installs a recording handler on the
 * view's method channel before the view exists, so messages sent during construction are captured;
 * close must be called to stop the server.
 */
package com.fh.fh_flutter_ad_plugin

import android.app.Activity
import android.os.Looper
import com.fh.library.tools.net.FhNetLoader
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * View type names that createView passes to the engine and uses, with "_" and the view id
 * appended, as the view's channel name.
 */
const val BANNER_VIEW = "plugins.fh.top/BannerAdView"
const val CARD_VIEW = "plugins.fh.top/CardAdView"
/**
 * Read relative to the working directory when the file's class loads, so a missing file fails
 * class initialisation.
 */
val EXAMPLE_ADVERTS = File("example/advert-list.json").readText()
val EXAMPLE_CONFIG = File("example/app-config.json").readText()

/**
 * For the tests and the example: a local ad server on 127.0.0.1, and FhFlutterAdPlugin attached to
 * the engine stand-in, seen from the Dart side.
 */
class AdHarness(
    advertList: String = EXAMPLE_ADVERTS,
    appConfig: String = EXAMPLE_CONFIG,
    withActivity: Boolean = true,
    private val verbose: Boolean = false
) {
    // Port 0 lets the system pick a free port, read back into hostUrl after start, so several
    // harnesses can run side by side.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val hostUrl: String
    val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null

    /** Every event and view message that reached Dart, as (method, arguments). */
    val events = mutableListOf<Pair<String, Any?>>()

    init {
        serve(FhNetLoader.ADVERT_LIST_PATH, advertList)
        serve(FhNetLoader.APP_CONFIG_PATH, appConfig)
        server.start()
        hostUrl = "http://127.0.0.1:${server.address.port}"
        val flutterApiEvents = listOf(
            "onAdSdkInitSuccess", "onAdSdkInitError", "onAdListReceived", "onAdListError",
            "onAdShowSuccess", "onAdShowError", "onAdClosed"
        )
        for (event in flutterApiEvents) {
            BasicMessageChannel(engine.dartMessenger, "dev.flutter.pigeon.fh_flutter_ad_plugin.AdInitFlutterApi.$event", AdInitHostApi.codec)
                .setMessageHandler { message, reply ->
                    record(event, message)
                    // An empty list is what AdInitFlutterApi.send counts as success.
                    reply.reply(emptyList<Any?>())
                }
        }
        engine.addPlugin(FhFlutterAdPlugin())
        activity?.let(engine::attachActivity)
    }

    private fun serve(path: String, body: String) = server.createContext(path) { exchange ->
        val bytes = body.toByteArray()
        // The length is taken from the encoded bytes, not the string, so non-ASCII JSON is sent in
        // full.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun record(method: String, arguments: Any?) {
        events += method to arguments
        if (verbose) println("  event  $method $arguments")
    }

    /** Sends a host API call from Dart; the reply, [result] or [code, message, details], lands in the reference. */
    fun send(method: String, vararg args: Any?): AtomicReference<List<Any?>> {
        val reply = AtomicReference<List<Any?>>()
        // With no arguments null is sent; the reply handler casts to a list, so the reference
        // holds [result] or the error triple.
        BasicMessageChannel(engine.dartMessenger, "dev.flutter.pigeon.fh_flutter_ad_plugin.AdInitHostApi.$method", AdInitHostApi.codec)
            .send(if (args.isEmpty()) null else args.toList()) { reply.set(it as List<Any?>) }
        return reply
    }

    // Blocks on await until the reply arrives, so a call whose callback never fires fails with
    // "nothing came" after 600 steps.
    fun call(method: String, vararg args: Any?): List<Any?> = send(method, *args).let { reply -> await { reply.get() } }

    /** Lets time pass on the main looper, 100 ms a step, until [value] is there. */
    fun <T : Any> await(value: () -> T?): T {
        // 600 steps of 100 ms give up to one minute of looper time; the short real sleep lets work
        // on other threads, such as the HTTP server, progress.
        repeat(600) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        error("nothing came")
    }

    /** Creates a view as Dart's AndroidView does, with Dart's handler on the view's channel first. */
    fun createView(viewType: String, viewId: Int, params: Map<String, Any?>): PlatformView {
        // Registered first because messages sent from the view's constructor would otherwise find
        // no listener.
        MethodChannel(engine.dartMessenger, "${viewType}_$viewId").setMethodCallHandler { call, result ->
            record(call.method, call.arguments)
            result.success(null)
        }
        return engine.createView(viewType, viewId, params)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun close() = server.stop(0)
}
