/*
 * Drives RingtonePlayerPlugin end to end under Robolectric through PluginHost, which acts as the
 * Dart side over the stub engine. PluginHost records every reply, every stream event and every
 * MediaPlayer created. ShadowMediaPlayer makes each sound 3 s long, so tests advance time with
 * playFor and wait for background work with await.
 */
package ringtone.player

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper.getMainLooper
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RingtonePlayerPluginTest {
  private val ok = listOf(null)
  private val beep = PlaybackRequest(SourceType.ASSET, path = "sounds/beep.wav")

  private fun notFound(message: String) = listOf("source-not-found", message, null)

  private fun PluginHost.audio() = shadowOf(context.getSystemService(AudioManager::class.java))

  @Test
  fun attachedPluginPlaysReplacesAndStopsAndDetachingStopsQuietly() = with(PluginHost()) {
    play(beep)
    play(beep)
    call("stop")
    play(beep)
    detach()
    playFor(5000)
    call("stop")
    // The second play stops the first, so it adds STOPPED then PLAYING. After detach, neither
    // STOPPED nor COMPLETED arrives, and the last stop finds no handler, so its reply is null.
    assertEquals(listOf("PLAYING", "STOPPED", "PLAYING", "STOPPED", "PLAYING"), events)
    assertEquals(listOf(ok, ok, ok, ok, null), replies)
  }

  @Test
  fun defaultSoundOfATypePlaysAndNoSoundFails() = with(PluginHost()) {
    Settings.System.putString(context.contentResolver, Settings.System.RINGTONE, "content://media/1")
    play(PlaybackRequest(SourceType.SYSTEM, RingtoneType.RINGTONE))
    play(PlaybackRequest(SourceType.SYSTEM, RingtoneType.ALARM))
    play(PlaybackRequest(SourceType.SYSTEM))
    // A SYSTEM request without a ringtoneType fails with an exception other than
    // PlaybackException, so its code is the exception's class name.
    val noType = listOf("IllegalArgumentException", "Required value was null.", null)
    assertEquals(listOf(ok, notFound("No alarm sound is available on this device"), noType), replies)
  }

  @Test
  fun assetsPlayStoredCompressedThroughTheCacheAndFromAPackage() = with(PluginHost()) {
    play(beep)
    play(beep.copy(path = "sounds/chime.flac"))
    play(beep.copy(path = "sounds/ding.wav", packageName = "chimes"))
    play(beep.copy(path = "sounds/none.wav"))
    assertEquals(listOf(ok, ok, ok, notFound("Asset not found: flutter_assets/sounds/none.wav")), replies)
    // Only the compressed FLAC goes through the cache, so exactly one file is there, and it has
    // the same bytes as the asset.
    val copy = context.cacheDir.walk().single { it.isFile }
    assertArrayEquals(context.assets.open("flutter_assets/sounds/chime.flac").readBytes(), copy.readBytes())
  }

  @Test
  fun filePlaysAndAnUnreadableOrDeniedOneFails() = with(PluginHost()) {
    val file = PlaybackRequest(SourceType.FILE, path = context.packageResourcePath)
    play(file)
    play(file.copy(path = "/x"))
    // The same path now makes the shadow player throw an IOException, which comes back as
    // source-not-found with that exception's message.
    ShadowMediaPlayer.addException(DataSource.toDataSource(file.path), IOException("denied"))
    play(file)
    assertEquals(listOf(ok, notFound("Cannot read file /x"), notFound("denied")), replies)
  }

  @Test
  fun loopingVolumeAndUsageReachThePlayer() = with(PluginHost()) {
    play(beep.copy(looping = true, volume = 0.25, usage = AudioUsage.ALARM))
    val focus = audio().lastAudioFocusRequest
    // A volume of 0.25 reaches the left channel as 0.25f, and ALARM usage asks for transient
    // focus.
    assertEquals(
      listOf(true, 0.25f, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioAttributes.USAGE_ALARM),
      listOf(players[0].isLooping, shadowOf(players[0]).leftVolume, focus.durationHint, focus.audioFocusRequest.audioAttributes.usage),
    )
  }

  @Test
  fun stopBeforeTheSoundStartsSendsNothing() = with(PluginHost(preparationMs = 1000)) {
    // openFd waits for the asset manager's lock, so stop comes while the source resolves.
    synchronized(context.assets) {
      call("play", beep)
      shadowOf(getMainLooper()).runOneTask()
      call("stop")
    }
    await { replies.size == 2 }
    call("play", beep)
    await { players.size == 1 }
    call("stop")
    playFor(5000)
    // One player in total shows that the first play never created one. The empty event list shows
    // that a stop before the sound starts sends no STOPPED, and all four calls still reply with
    // success.
    assertEquals(listOf(1, 0, 4), listOf(players.size, events.size, replies.count { it == ok }))
  }

  @Test
  fun stateStreamSendsCompletionOnlyWhileListenedTo() = with(PluginHost(listening = false)) {
    // Only the middle round is listened to while it plays: the first round plays before listen,
    // and the last plays after cancel. The stub channel treats the empty method as a cancel too.
    for (method in listOf("listen", "cancel", "")) {
      play(beep)
      playFor(5000)
      stream(method)
    }
    assertEquals(listOf("PLAYING", "COMPLETED"), events)
  }

  @Test
  fun playerErrorsFailAPendingPlayOrGoToTheStream() = with(PluginHost(preparationMs = 1000)) {
    for (extra in listOf(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_MALFORMED, -110)) {
      call("play", beep)
      await { players.size > replies.size }
      // The first error comes while preparing.
      if (replies.isNotEmpty()) playFor(1000)
      // The extra value selects the error: UNSUPPORTED and MALFORMED give unsupported-format, IO
      // gives source-not-found, and -110 gives playback-failed.
      shadowOf(players.last()).invokeErrorListener(1, extra)
      await { replies.size == players.size }
    }
    // The first error arrived before the sound started, so it failed that play's reply instead of
    // reaching the stream, and that round has no PLAYING.
    assertEquals(listOf("unsupported-format", "MediaPlayer error (1, -1010)", null), replies[0])
    assertEquals(listOf("PLAYING", "source-not-found", "PLAYING", "unsupported-format", "PLAYING", "playback-failed"), events)
  }

  @Test
  fun audioFocusIsHeldWhilePlayingAndItsLossStopsTheSound() = with(PluginHost(preparationMs = 1000)) {
    call("play", beep)
    await { players.size == 1 }
    // No focus is requested while the player is still preparing.
    assertNull(audio().lastAudioFocusRequest)
    playFor(1000)
    val focus = audio().lastAudioFocusRequest
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals(listOf("PLAYING", "STOPPED"), events)
    assertSame(focus.audioFocusRequest, audio().lastAbandonedAudioFocusRequest)
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint)
  }
}

/** [RingtonePlayerPlugin] on the stubs/ engine, called from the Dart end. Sounds last 3 s. */
class PluginHost(preparationMs: Int = 0, listening: Boolean = true, private val log: (Any?) -> Unit = {}) {
  val context = RuntimeEnvironment.getApplication()
  private val engine = FlutterEngine(context)
  private val plugin = RingtonePlayerPlugin()
  private val codec = RingtonePlayerCodec.getCodec()
  // Listen and cancel go out on this channel, and states come back on it.
  private val states = "$CHANNEL_PREFIX.RingtonePlayerEventApi.playbackStates"

  /** States, and errors' codes. */
  val events = mutableListOf<String>()
  val replies = mutableListOf<Any?>()
  val players = mutableListOf<MediaPlayer>()

  init {
    // Every data source lasts 3000 ms and takes preparationMs to prepare.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, preparationMs) }
    // Records every MediaPlayer the plugin creates, in order.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    engine.attach(plugin)
    // An error envelope makes decodeEnvelope throw a FlutterException, whose code is recorded in
    // place of a state.
    engine.dartMessenger.setMessageHandler(states) { message, _ ->
      events += try {
        codec.decodeEnvelope(message).toString()
      } catch (error: FlutterException) {
        error.code.also { log(error.message) }
      }.also(log)
    }
    if (listening) stream("listen")
  }

  fun stream(method: String) = engine.dartMessenger.send(states, codec.encodeMethodCall(MethodCall(method, null)))

  // The argument is always a one-item list, so stop sends [null]; a channel with no handler
  // replies null.
  fun call(method: String, request: PlaybackRequest? = null) =
    BasicMessageChannel(engine.dartMessenger, "$CHANNEL_PREFIX.RingtonePlayerApi.$method", RingtonePlayerCodec)
      .send(listOf(request)) { replies += it.also { log("$method reply: $it") } }

  fun play(request: PlaybackRequest) {
    val count = replies.size
    call("play", request)
    await { replies.size > count }
  }

  fun detach() = engine.detach(plugin)

  /** Runs the main looper until [done], letting Dispatchers.IO post back. */
  fun await(done: () -> Boolean) {
    // Gives up after at most 500 rounds with a 10 ms sleep each, about 5 s of real time.
    repeat(500) {
      shadowOf(getMainLooper()).idle()
      if (done()) return
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  // Advances the main looper's clock, so delayed preparation and completion run.
  fun playFor(millis: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))
}
