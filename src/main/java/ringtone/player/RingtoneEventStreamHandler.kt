package ringtone.player

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Base stream handler for the playback state event channel; [register] binds it to that channel. */
abstract class RingtoneEventStreamHandler : StreamHandler {
  companion object {
    fun register(messenger: BinaryMessenger, streamHandler: RingtoneEventStreamHandler, instanceName: String = "") {
      // An empty instanceName keeps the bare channel name; "a" gives "...playbackStates.a", so
      // several instances can have separate channels.
      val separatedMessageChannelSuffix: String = if (instanceName.isEmpty()) "" else ".$instanceName"
      val channelName: String = "dev.flutter.pigeon.flutter_ringtone_player_plus.RingtonePlayerEventApi.playbackStates$separatedMessageChannelSuffix"
      // Each call replaces the handler previously set for this channel name.
      EventChannel(messenger, channelName, RingtonePlayerCodec.getCodec()).setStreamHandler(StreamHandlerWrapper(streamHandler))
    }
  }
}
