// Stand-in for the Flutter engine's embedding, which no registry here serves: the channels and codecs
// that the plugin calls, with those members only.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

interface BinaryMessenger {
  fun send(channel: String, message: ByteBuffer?, callback: BinaryReply? = null)
  fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

  fun interface BinaryMessageHandler { fun onMessage(message: ByteBuffer?, reply: BinaryReply) }

  fun interface BinaryReply { fun reply(reply: ByteBuffer?) }
}

class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, private val codec: MessageCodec<T>) {
  fun interface MessageHandler<T> { fun onMessage(message: T?, reply: Reply<T>) }

  fun interface Reply<T> { fun reply(reply: T?) }

  fun send(message: T?, callback: Reply<T>) =
    messenger.send(name, codec.encodeMessage(message)) { callback.reply(codec.decodeMessage(it)) }

  fun setMessageHandler(handler: MessageHandler<T>?) =
    messenger.setMessageHandler(name, handler?.let {
      BinaryMessenger.BinaryMessageHandler { message, reply ->
        it.onMessage(codec.decodeMessage(message)) { value -> reply.reply(codec.encodeMessage(value)) }
      }
    })
}

/** Dart sends the method calls "listen" and "cancel"; events go back as envelopes. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String, private val codec: MethodCodec) {
  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  interface EventSink {
    fun success(event: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
  }

  private val sink = object : EventSink {
    override fun success(event: Any?) = messenger.send(name, codec.encodeSuccessEnvelope(event))

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
      messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
  }

  fun setStreamHandler(handler: StreamHandler) =
    messenger.setMessageHandler(name) { message, reply ->
      val call = codec.decodeMethodCall(message)
      // Every method other than listen cancels, and every call replies success. The real channel
      // replies null to unknown methods, replies with an error to a cancel with no active stream,
      // and cancels before a repeated listen.
      if (call.method == "listen") handler.onListen(call.arguments, sink) else handler.onCancel(call.arguments)
      reply.reply(codec.encodeSuccessEnvelope(null))
    }
}

class MethodCall(val method: String, val arguments: Any?)

class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

interface MessageCodec<T> {
  fun encodeMessage(message: T?): ByteBuffer?
  fun decodeMessage(message: ByteBuffer?): T?
}

interface MethodCodec {
  fun encodeMethodCall(methodCall: MethodCall): ByteBuffer
  fun decodeMethodCall(methodCall: ByteBuffer?): MethodCall
  fun encodeSuccessEnvelope(result: Any?): ByteBuffer
  fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer
  fun decodeEnvelope(envelope: ByteBuffer?): Any?
}

/** A value is a type byte (0 null, 1 true, 2 false, 3 Int, 6 Double, 7 String, 12 List), then its bytes. */
open class StandardMessageCodec : MessageCodec<Any?> {
  override fun encodeMessage(message: Any?): ByteBuffer? =
    message?.let { ByteBuffer.wrap(ByteArrayOutputStream().also { stream -> writeValue(stream, it) }.toByteArray()) }

  override fun decodeMessage(message: ByteBuffer?): Any? = message?.let(::readValue)

  protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    // Sizes take four big-endian bytes here. The real codec uses native byte order, sizes of one,
    // three or five bytes, and padding before doubles, and it also handles Long, Map and byte
    // arrays.
    val (type, bytes) = when (value) {
      null, true, false -> listOf(null, true, false).indexOf(value) to ByteBuffer.allocate(0)
      is Int -> 3 to ByteBuffer.allocate(4).putInt(value)
      is Double -> 6 to ByteBuffer.allocate(8).putDouble(value)
      is String -> 7 to value.toByteArray().let { ByteBuffer.allocate(4 + it.size).putInt(it.size).put(it) }
      is List<*> -> 12 to ByteBuffer.allocate(4).putInt(value.size)
      else -> error("Unsupported value: $value")
    }
    stream.write(type)
    stream.write(bytes.array())
    if (value is List<*>) value.forEach { writeValue(stream, it) }
  }

  protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

  protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? =
    when (type.toInt()) {
      0 -> null
      1 -> true
      2 -> false
      3 -> buffer.int
      6 -> buffer.double
      7 -> ByteArray(buffer.int).also { buffer.get(it) }.decodeToString()
      12 -> List(buffer.int) { readValue(buffer) }
      else -> error("Message corrupted: type $type")
    }
}

/** A call is the list [method, arguments]; an envelope is [0, result] or [1, code, message, details]. */
class StandardMethodCodec(private val messageCodec: StandardMessageCodec) : MethodCodec {
  override fun encodeMethodCall(methodCall: MethodCall) = encode(methodCall.method, methodCall.arguments)

  override fun decodeMethodCall(methodCall: ByteBuffer?) = decode(methodCall).let { MethodCall(it[0] as String, it[1]) }

  override fun encodeSuccessEnvelope(result: Any?) = encode(0, result)

  override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?) =
    encode(1, errorCode, errorMessage, errorDetails)

  override fun decodeEnvelope(envelope: ByteBuffer?): Any? {
    val values = decode(envelope)
    if (values[0] == 1) throw FlutterException(values[1] as String, values[2] as String?, values[3])
    return values[1]
  }

  /**
   * The real codec writes the flag or method and then each value in turn, with no list around
   * them.
   */
  private fun encode(vararg values: Any?) = messageCodec.encodeMessage(values.toList())!!

  private fun decode(buffer: ByteBuffer?) = messageCodec.decodeMessage(buffer) as List<*>
}
