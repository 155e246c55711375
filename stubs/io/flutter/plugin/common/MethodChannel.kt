// Stand-in for the Flutter engine's (the host's) MethodChannel. A call travels as [method, arguments];
// a reply as [result], [code, message, details], or nothing for notImplemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Calls and replies are lists; Flutter's StandardMethodCodec writes a call as two bare values
     * and prefixes replies with a 0 or 1 byte.
     */
    private val codec = StandardMessageCodec.INSTANCE

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = codec.decodeMessage(message) as List<*>
                // Handler exceptions propagate, unlike Flutter's error reply.
                h.onMethodCall(MethodCall(call[0] as String, call[1]), object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeMessage(listOf(result)))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, codec.encodeMessage(listOf(method, arguments))) { reply ->
            val envelope = codec.decodeMessage(reply) as List<*>?
            when {
                callback == null -> Unit
                envelope == null -> callback.notImplemented()
                envelope.size == 1 -> callback.success(envelope[0])
                else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope[2])
            }
        }
    }
}
