/*
 * Wires RingtonePlayer into a Flutter engine. On attach, one PlaybackStateStreamHandler feeds both
 * the player and the event stream, and the player serves play and stop. On detach, the sound stops
 * without a state event, the method handlers are removed and pending play coroutines are
 * cancelled.
 */
package ringtone.player

import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren

/** The class that a Flutter app's plugin registry creates. */
class RingtonePlayerPlugin : FlutterPlugin {
  private val scope = MainScope()
  private var player: RingtonePlayer? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val handler = PlaybackStateStreamHandler()
    player = RingtonePlayer(binding.applicationContext, binding.flutterAssets, handler)
    RingtonePlayerApi.setUp(binding.binaryMessenger, player, scope)
    RingtoneEventStreamHandler.register(binding.binaryMessenger, handler)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The app is going away: no STOPPED is sent.
    player?.stopQuietly()
    player = null
    RingtonePlayerApi.setUp(binding.binaryMessenger, null)
    // cancelChildren leaves scope usable for a later attach.
    scope.coroutineContext.cancelChildren()
  }
}
