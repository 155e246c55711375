// Written in the layout that Pigeon generates for the ad host and Flutter APIs.
@file:Suppress("UNCHECKED_CAST")

package com.fh.fh_flutter_ad_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A successful reply is a one-element list, so a Unit or null result still goes out as [null];
 * callers tell success from failure by the list's size, one versus three.
 */
private fun wrapResult(result: Any?): List<Any?> = listOf(result)

/**
 * Builds the three-element error reply [code, message, details]. A FlutterError keeps its own
 * fields; any other Throwable is named by its simple class name, so a failed argument cast comes
 * back with code "ClassCastException", its toString() as message and null details.
 */
private fun wrapError(exception: Throwable): List<Any?> =
    if (exception is FlutterError) {
        listOf(exception.code, exception.message, exception.details)
    } else {
        listOf(exception.javaClass.simpleName, exception.toString(), null)
    }

/**
 * Used by AdInitFlutterApi.send when the answer from Dart is not a list at all, for example null.
 */
private fun createConnectionError(channelName: String): FlutterError =
    FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")

/**
 * Integers can be decoded as Int or Long depending on their size, so both are accepted and
 * widened; any other value, null included, fails the cast and throws.
 */
private fun toLong(value: Any?): Long = if (value is Int) value.toLong() else value as Long

/**
 * Carries the code, message and details that reach Dart; wrapError forwards the three fields as
 * they are, and AdInitFlutterApi.send rebuilds one from an error reply.
 */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()

/**
 * The raw number, not the declaration order, identifies a value on the wire, since ofRaw searches
 * by raw.
 */
enum class AdType(val raw: Int) {
    SPLASH(0),
    INTERSTITIAL(1),
    REWARD(2),
    BANNER(3),
    FEED(4);

    companion object {
        /**
         * An unknown number such as 7 gives null, which then arrives as a null argument; the
         * AdType cast in hostApiCalls throws and preloadAd answers with an error reply.
         */
        fun ofRaw(raw: Int): AdType? = values().firstOrNull { it.raw == raw }
    }
}

data class AdInitConfig(
    val hostUrl: String? = null,
    val isVip: Boolean? = null
) {
    companion object {
        /**
         * Positional: index 0 is hostUrl and 1 is isVip, the same order as toList; a list shorter
         * than two throws IndexOutOfBoundsException.
         */
        fun fromList(pigeonVar_list: List<Any?>): AdInitConfig =
            AdInitConfig(pigeonVar_list[0] as String?, pigeonVar_list[1] as Boolean?)
    }

    fun toList(): List<Any?> = listOf(hostUrl, isVip)
}

data class AdError(
    val code: Long,
    val message: String,
    val details: String? = null
) {
    companion object {
        /**
         * The code goes through toLong because a small code may have been decoded as Int; the
         * message cast is non-null, so a null message throws.
         */
        fun fromList(pigeonVar_list: List<Any?>): AdError =
            AdError(toLong(pigeonVar_list[0]), pigeonVar_list[1] as String, pigeonVar_list[2] as String?)
    }

    fun toList(): List<Any?> = listOf(code, message, details)
}

data class AdInitResult(
    val success: Boolean,
    val error: AdError? = null,
    val adListJson: String? = null
) {
    companion object {
        /**
         * The nested AdError at index 1 was already decoded through tag 131 while the outer list
         * was read, so a plain cast is enough.
         */
        fun fromList(pigeonVar_list: List<Any?>): AdInitResult =
            AdInitResult(pigeonVar_list[0] as Boolean, pigeonVar_list[1] as AdError?, pigeonVar_list[2] as String?)
    }

    fun toList(): List<Any?> = listOf(success, error, adListJson)
}

data class RewardAdResult(
    val isRewarded: Boolean,
    val isFinish: Boolean,
    val isSkip: Boolean
) {
    companion object {
        /**
         * All three flags are required; a null in any slot fails its Boolean cast.
         */
        fun fromList(pigeonVar_list: List<Any?>): RewardAdResult =
            RewardAdResult(pigeonVar_list[0] as Boolean, pigeonVar_list[1] as Boolean, pigeonVar_list[2] as Boolean)
    }

    fun toList(): List<Any?> = listOf(isRewarded, isFinish, isSkip)
}

/**
 * Adds tags 129 to 133, which the standard codec does not use, for the plugin's enum and data
 * classes, and leaves every other type to StandardMessageCodec; reading and writing must agree on
 * each tag.
 */
private open class AdInitApiPigeonCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // The enum arrives as its tag followed by its raw integer; a null payload decodes as
            // null instead of throwing.
            129.toByte() -> readValue(buffer)?.let { AdType.ofRaw(toLong(it).toInt()) }
            // A payload that is not a list decodes as null through the safe cast rather than
            // failing.
            130.toByte() -> (readValue(buffer) as? List<Any?>)?.let { AdInitConfig.fromList(it) }
            131.toByte() -> (readValue(buffer) as? List<Any?>)?.let { AdError.fromList(it) }
            132.toByte() -> (readValue(buffer) as? List<Any?>)?.let { AdInitResult.fromList(it) }
            133.toByte() -> (readValue(buffer) as? List<Any?>)?.let { RewardAdResult.fromList(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    /**
     * Each custom value is written as its tag byte and then its toList() form through writeValue
     * again, so nested values such as the AdError inside an AdInitResult get their own tag.
     */
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is AdType -> stream.write(129).also { writeValue(stream, value.raw) }
            is AdInitConfig -> stream.write(130).also { writeValue(stream, value.toList()) }
            is AdError -> stream.write(131).also { writeValue(stream, value.toList()) }
            is AdInitResult -> stream.write(132).also { writeValue(stream, value.toList()) }
            is RewardAdResult -> stream.write(133).also { writeValue(stream, value.toList()) }
            else -> super.writeValue(stream, value)
        }
    }
}

/** Each host method: its arguments and a reply taking the result. */
private val hostApiCalls: Map<String, (AdInitHostApi, List<Any?>, (Result<Any?>) -> Unit) -> Unit> = mapOf(
    "initAdSdk" to { api, args, reply -> api.initAdSdk(args[0] as AdInitConfig, reply) },
    "showSplashAd" to { api, _, reply -> api.showSplashAd(reply) },
    "showInterstitialAd" to { api, args, reply -> api.showInterstitialAd(args[0] as String, reply) },
    "showRewardAd" to { api, args, reply -> api.showRewardAd(args[0] as String, reply) },
    "getOaid" to { api, _, reply -> api.getOaid(reply) },
    "setVip" to { api, args, reply -> reply(runCatching { api.setVip(args[0] as Boolean); null }) },
    "preloadAd" to { api, args, reply -> reply(runCatching { api.preloadAd(args[0] as AdType); null }) },
)

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface AdInitHostApi {
    // The Dart call stays pending until the callback runs; its Result then goes back as [value] or
    // as the error triple.
    fun initAdSdk(config: AdInitConfig, callback: (Result<AdInitResult>) -> Unit)
    fun showSplashAd(callback: (Result<String>) -> Unit)
    fun showInterstitialAd(location: String, callback: (Result<String>) -> Unit)
    fun showRewardAd(location: String, callback: (Result<RewardAdResult>) -> Unit)
    fun getOaid(callback: (Result<String>) -> Unit)
    // setVip and preloadAd return directly: hostApiCalls replies [null] as soon as they return,
    // and anything they throw becomes the error reply.
    fun setVip(isVip: Boolean)
    fun preloadAd(adType: AdType)

    companion object {
        /** The codec used by AdInitHostApi. */
        val codec: MessageCodec<Any?> by lazy { AdInitApiPigeonCodec() }

        /** Sets up an instance of `AdInitHostApi` to handle messages through the `binaryMessenger`. */
        fun setUp(binaryMessenger: BinaryMessenger, api: AdInitHostApi?) {
            // One channel per entry, named by the fixed prefix plus the method name, so a method
            // added to hostApiCalls is registered here without further code.
            for ((method, call) in hostApiCalls) {
                val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.fh_flutter_ad_plugin.AdInitHostApi.$method", codec)
                // A null api installs a null handler on every channel, which is how the plugin
                // unregisters on engine detach.
                channel.setMessageHandler(api?.let {
                    BasicMessageChannel.MessageHandler { message, reply ->
                        try {
                            // A missing argument list, as sent for getOaid, becomes an empty list;
                            // a method that reads args[0] from it then throws
                            // IndexOutOfBoundsException, which ends as an error reply.
                            call(api, message as? List<Any?> ?: emptyList()) { reply.reply(it.fold(::wrapResult, ::wrapError)) }
                        } catch (exception: Throwable) {
                            // Only catches what is thrown while the call is dispatched; a failure
                            // reported later has to come through the callback's Result.
                            reply.reply(wrapError(exception))
                        }
                    }
                })
            }
        }
    }
}

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class AdInitFlutterApi(private val binaryMessenger: BinaryMessenger) {
    /**
     * Each event goes out on its own channel; this one has no arguments, so null is sent in place
     * of a list.
     */
    fun onAdSdkInitSuccess(callback: (Result<Unit>) -> Unit) = send("onAdSdkInitSuccess", null, callback)

    fun onAdSdkInitError(error: AdError, callback: (Result<Unit>) -> Unit) = send("onAdSdkInitError", listOf(error), callback)

    fun onAdListReceived(adListJson: String, callback: (Result<Unit>) -> Unit) =
        send("onAdListReceived", listOf(adListJson), callback)

    fun onAdListError(error: AdError, callback: (Result<Unit>) -> Unit) = send("onAdListError", listOf(error), callback)

    fun onAdShowSuccess(adType: AdType, callback: (Result<Unit>) -> Unit) = send("onAdShowSuccess", listOf(adType), callback)

    fun onAdShowError(adType: AdType, error: AdError, callback: (Result<Unit>) -> Unit) =
        send("onAdShowError", listOf(adType, error), callback)

    fun onAdClosed(adType: AdType, callback: (Result<Unit>) -> Unit) = send("onAdClosed", listOf(adType), callback)

    /**
     * Dart's answer decides the result: a non-list such as null is a connection error, a list
     * longer than one is read as [code, message, details], and an empty or one-element list is
     * success.
     */
    private fun send(method: String, args: List<Any?>?, callback: (Result<Unit>) -> Unit) {
        val channelName = "dev.flutter.pigeon.fh_flutter_ad_plugin.AdInitFlutterApi.$method"
        BasicMessageChannel(binaryMessenger, channelName, AdInitHostApi.codec).send(args) {
            callback(
                when {
                    it !is List<*> -> Result.failure(createConnectionError(channelName))
                    // Code and details must be a String (details may be null), or the cast throws
                    // inside the reply handler.
                    it.size > 1 -> Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?))
                    else -> Result.success(Unit)
                }
            )
        }
    }
}
