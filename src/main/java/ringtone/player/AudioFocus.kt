/*
 * Requests audio focus with an AudioFocusRequest whose listener calls onLoss on every loss,
 * transient ones included, since all loss codes are negative; the request is kept so that abandon
 * releases that same one.
 */
package ringtone.player

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Holds audio focus while a sound plays; [onLoss] runs when it is lost. */
internal class AudioFocus(private val audioManager: AudioManager?, private val onLoss: () -> Unit) {
  private var request: AudioFocusRequest? = null

  fun requestFocus(usage: AudioUsage, attributes: AudioAttributes) {
    val manager = audioManager ?: return
    // MEDIA gets lasting focus; every other usage gets transient focus.
    val gain = if (usage == AudioUsage.MEDIA) AudioManager.AUDIOFOCUS_GAIN else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    request = AudioFocusRequest.Builder(gain)
      .setAudioAttributes(attributes)
      .setOnAudioFocusChangeListener { if (it < 0) onLoss() }
      .build()
      .also(manager::requestAudioFocus)
  }

  fun abandon() {
    request?.let { audioManager?.abandonAudioFocusRequest(it) }
    request = null
  }
}
