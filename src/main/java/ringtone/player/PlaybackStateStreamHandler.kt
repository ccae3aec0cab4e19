package ringtone.player

/**
 * Relays [PlaybackState] changes and playback errors from the player to Dart.
 */
internal class PlaybackStateStreamHandler : RingtoneEventStreamHandler(), PlaybackListener {
  /**
   * Null before onListen and after onCancel; states and errors sent then are dropped, not queued.
   */
  private var sink: PlaybackEventSink? = null

  /** Sends state change to the Dart side. */
  override fun sendState(state: PlaybackState) {
    sink?.success(state)
  }

  /** Sends error message to the Dart side. */
  override fun sendError(error: PlaybackException) {
    sink?.error(error.code, error.message, error.details)
  }

  override fun onListen(arguments: Any?, sink: PlaybackEventSink) {
    this.sink = sink
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }
}
