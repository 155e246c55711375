// Stand-in for the Flutter engine's (the host's) StandardMessageCodec. Each value is a type byte and
// its payload, little-endian: null, Boolean, Int, Long, Double (8-byte aligned), String (UTF-8), List, Map.
// Sizes take one byte below 254, else 254 and two bytes, or 255 and four bytes.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    /**
     * No check that the whole buffer was read; Flutter's codec throws on trailing bytes.
     */
    override fun decodeMessage(message: ByteBuffer?): Any? =
        message?.let { readValue(it.order(ByteOrder.LITTLE_ENDIAN)) }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int -> writeNumber(stream.apply { write(INT) }, 4, value.toLong())
            is Long -> writeNumber(stream.apply { write(LONG) }, 8, value)
            is Double -> {
                stream.write(DOUBLE)
                while (stream.size() % 8 != 0) stream.write(0)
                writeNumber(stream, 8, value.toRawBits())
            }
            is String -> value.toByteArray().let {
                stream.write(STRING)
                writeSize(stream, it.size)
                stream.write(it)
            }
            is List<*> -> {
                stream.write(LIST)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value of ${value.javaClass}")
        }
    }

    private fun writeNumber(stream: ByteArrayOutputStream, bytes: Int, bits: Long) {
        for (i in 0 until bytes) stream.write((bits shr (8 * i)).toInt())
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = when {
        size < 254 -> stream.write(size)
        size <= 0xffff -> writeNumber(stream.apply { write(254) }, 2, size.toLong())
        else -> writeNumber(stream.apply { write(255) }, 4, size.toLong())
    }

    protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.position((buffer.position() + 7) / 8 * 8).let { buffer.getDouble() }
        STRING -> String(ByteArray(readSize(buffer)).also { buffer.get(it) })
        LIST -> List(readSize(buffer)) { readValue(buffer) }
        MAP -> (0 until readSize(buffer)).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val size = buffer.get().toInt() and 0xff) {
        254 -> buffer.getChar().code
        255 -> buffer.getInt()
        else -> size
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val LIST = 12
        private const val MAP = 13
    }
}
