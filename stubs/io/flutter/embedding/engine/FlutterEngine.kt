// Stand-in for the Flutter engine, not the engine: it attaches plugins, passes messages in-process
// between its platform end and its Dart end, and lays out assets as a Flutter app does.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class FlutterEngine(context: Context) {
  private val platform = Messenger()

  /** Reaches the handlers that plugins set, and the reverse. */
  val dartMessenger: BinaryMessenger = Messenger().also { it.peer = platform; platform.peer = it }

  private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, platform, Assets)

  fun attach(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)

  fun detach(plugin: FlutterPlugin) = plugin.onDetachedFromEngine(binding)

  private class Messenger : BinaryMessenger {
    lateinit var peer: Messenger
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler?>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
      // The handler runs at once on the sending thread, while the real engine delivers messages
      // asynchronously through the Dart isolate.
      peer.handlers[channel]?.onMessage(message) { callback?.reply(it) } ?: callback?.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
      handlers[channel] = handler
    }
  }

  private object Assets : FlutterPlugin.FlutterAssets {
    override fun getAssetFilePathByName(assetFileName: String) = "flutter_assets/$assetFileName"

    override fun getAssetFilePathByName(assetFileName: String, packageName: String) =
      getAssetFilePathByName("packages/$packageName/$assetFileName")
  }
}
