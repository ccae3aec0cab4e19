/*
 * Carries play and stop calls from Dart to a RingtonePlayerApi, and playback states back to Dart.
 * setUp binds each method to a BasicMessageChannel named from CHANNEL_PREFIX that uses
 * RingtonePlayerCodec, runs the api, and replies with the list that wrapResult builds. States
 * travel through StreamHandlerWrapper, which gives a StreamHandler a PlaybackEventSink. Both ends
 * must agree on type codes and field order.
 */
package ringtone.player

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal const val CHANNEL_PREFIX = "dev.flutter.pigeon.flutter_ringtone_player_plus"

enum class PlaybackState { PLAYING, STOPPED, COMPLETED }

enum class SourceType { SYSTEM, ASSET, FILE }

enum class RingtoneType { ALARM, NOTIFICATION, RINGTONE }

enum class AudioUsage { MEDIA, ALARM, NOTIFICATION, RINGTONE }

data class PlaybackRequest(
  val source: SourceType,
  val ringtoneType: RingtoneType? = null,
  val path: String? = null,
  val packageName: String? = null,
  val looping: Boolean = false,
  val volume: Double = 1.0,
  val usage: AudioUsage = AudioUsage.MEDIA,
) {
  /**
   * readValueOfType reads the fields back by index in this order, from source at 0 to usage at 6.
   */
  internal fun toList() = listOf(source, ringtoneType, path, packageName, looping, volume, usage)
}

class PlaybackException(val code: String, override val message: String? = null, val details: Any? = null) : Exception(message)

/** Carries [PlaybackRequest] as the list of its fields, the enums as their ordinals. */
object RingtonePlayerCodec : StandardMessageCodec() {
  private const val REQUEST = 129
  /**
   * Enum type codes follow the enums list from 130: PlaybackState 130, SourceType 131,
   * RingtoneType 132, AudioUsage 133. An enum class gets a code only if it is listed there.
   */
  private const val FIRST_ENUM = 130
  private val enums = listOf(PlaybackState::class.java, SourceType::class.java, RingtoneType::class.java, AudioUsage::class.java)

  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? =
    when (val code = type.toInt() and 0xff) {
      REQUEST -> (readValue(buffer) as List<*>).let {
        PlaybackRequest(
          it[0] as SourceType, it[1] as RingtoneType?, it[2] as String?, it[3] as String?,
          it[4] as Boolean, it[5] as Double, it[6] as AudioUsage,
        )
      }
      in FIRST_ENUM until FIRST_ENUM + enums.size -> enums[code - FIRST_ENUM].enumConstants[readValue(buffer) as Int]
      else -> super.readValueOfType(type, buffer)
    }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is PlaybackRequest -> {
        stream.write(REQUEST)
        writeValue(stream, value.toList())
      }
      is Enum<*> -> {
        stream.write(FIRST_ENUM + enums.indexOf(value.javaClass))
        writeValue(stream, value.ordinal)
      }
      else -> super.writeValue(stream, value)
    }
  }

  /**
   * State envelopes on the event stream use this codec, so PlaybackState values keep their type
   * code.
   */
  fun getCodec(): MethodCodec = StandardMethodCodec(this)
}

interface RingtonePlayerApi {
  suspend fun play(request: PlaybackRequest)

  fun stop()

  companion object {
    /** A null [api] clears the handlers. play runs in [scope] on the main thread: the player is not thread-safe. */
    fun setUp(binaryMessenger: BinaryMessenger, api: RingtonePlayerApi?, scope: CoroutineScope = MainScope()) {
      // The play message is a one-item list that holds the request, and the reply goes out only
      // after the suspend play returns or throws.
      channel(binaryMessenger, "play").setMessageHandler(api?.let {
        BasicMessageChannel.MessageHandler { message, reply ->
          scope.launch { reply.reply(wrapResult { api.play((message as List<*>)[0] as PlaybackRequest) }) }
        }
      })
      channel(binaryMessenger, "stop").setMessageHandler(api?.let {
        // stop runs directly in the handler rather than in scope, so it can arrive while a play is
        // still suspended.
        BasicMessageChannel.MessageHandler { _, reply -> reply.reply(wrapResult(api::stop)) }
      })
    }

    private fun channel(messenger: BinaryMessenger, method: String) =
      BasicMessageChannel(messenger, "$CHANNEL_PREFIX.RingtonePlayerApi.$method", RingtonePlayerCodec)

    // Success gives [null], and a PlaybackException keeps its code, message and details. Any other
    // exception is reported under its class's simple name, so an IllegalArgumentException gives
    // ["IllegalArgumentException", its message, null].
    private inline fun wrapResult(call: () -> Unit): List<Any?> =
      try {
        call()
        listOf(null)
      } catch (error: PlaybackException) {
        listOf(error.code, error.message, error.details)
      } catch (error: Exception) {
        listOf(error.javaClass.simpleName, error.message, null)
      }
  }
}

interface StreamHandler {
  fun onListen(arguments: Any?, sink: PlaybackEventSink)

  fun onCancel(arguments: Any?)
}

/**
 * Because success is typed to PlaybackState, no other value can be sent on the stream.
 */
class PlaybackEventSink(private val events: EventChannel.EventSink) {
  fun success(value: PlaybackState) = events.success(value)

  fun error(code: String, message: String?, details: Any?) = events.error(code, message, details)
}

/**
 * Every listen wraps its sink in a new PlaybackEventSink.
 */
class StreamHandlerWrapper(private val streamHandler: StreamHandler) : EventChannel.StreamHandler {
  override fun onListen(arguments: Any?, events: EventChannel.EventSink) =
    streamHandler.onListen(arguments, PlaybackEventSink(events))

  override fun onCancel(arguments: Any?) = streamHandler.onCancel(arguments)
}
