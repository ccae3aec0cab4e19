/*
 * Runs under Robolectric as a hand-run harness that asserts nothing. It builds one request from
 * system properties, optionally sets the device's default sounds, plays for five seconds, stops
 * and detaches, printing every event and reply.
 */
package ringtone.player

import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (see the README): plays a request made from -D properties. */
@RunWith(RobolectricTestRunner::class)
class RingtonePlayerExample {
  @Test
  fun run() {
    fun property(name: String) = System.getProperty(name)
    // Unset properties give null, so source falls back to SYSTEM, usage to MEDIA, looping to false
    // and volume to 1.0.
    val request = PlaybackRequest(
      SourceType.valueOf(property("source") ?: "SYSTEM"),
      property("ringtoneType")?.let(RingtoneType::valueOf),
      property("path"),
      property("packageName"),
      property("looping").toBoolean(),
      property("volume")?.toDouble() ?: 1.0,
      AudioUsage.valueOf(property("usage") ?: "MEDIA"),
    )
    with(PluginHost(log = ::println)) {
      property("defaultSound")?.let { sound ->
        for (type in listOf(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT)) {
          Settings.System.putString(context.contentResolver, type, sound)
        }
      }
      play(request)
      playFor(5000)
      call("stop")
      detach()
    }
  }
}
