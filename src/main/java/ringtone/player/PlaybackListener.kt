/*
 * Declares the two callbacks that report playback states and errors.
 */
package ringtone.player

/** Receives state changes, and errors that come once a sound plays. */
internal interface PlaybackListener {
  fun sendState(state: PlaybackState)

  fun sendError(error: PlaybackException)
}
