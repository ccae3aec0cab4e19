package ringtone.player

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Plays ringtones, notifications and alarms.
 */
internal class RingtonePlayer(
  private val context: Context,
  private val flutterAssets: FlutterPlugin.FlutterAssets,
  private val listener: PlaybackListener,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val createMediaPlayer: () -> MediaPlayer = { MediaPlayer() },
) : RingtonePlayerApi {

  private var mediaPlayer: MediaPlayer? = null
  // Losing audio focus runs stop(), so any pending play() is dropped and a STOPPED state is sent
  // if sound had started.
  private val audioFocus = AudioFocus(context.getSystemService(AudioManager::class.java)) { stop() }

  /**
   * Continuation of a [play] call that is waiting for preparation.
   *
   * Completed when the player is prepared, on a MediaPlayer error (throws)
   * and in [releasePlayer] (silent).
   */
  private var playerContinuation: CancellableContinuation<Unit>? = null

  private var isPlaying = false

  /**
   * Generation counter that invalidates in-flight source resolutions: [stop],
   * [stopQuietly] and every [play] bump it, and a [play] whose source resolves
   * after that does not start.
   */
  private var requestGeneration = 0

  override suspend fun play(request: PlaybackRequest) {
    // Example: play A sets the counter to 1, then stop sets it to 2; when A's source resolves, 1
    // != 2, so A is discarded.
    requestGeneration++
    val generation = requestGeneration

    // Source resolution (e.g. copying an asset to the cache) does blocking
    // I/O; keep it off the main thread.
    val source = withContext(ioDispatcher) { resolveSource(request) }

    if (generation != requestGeneration) {
      // Another play() or stop() came in while the source was resolving: do not start.
      source.close()
      // A superseded play() returns normally and raises no error.
      return
    }

    // A fresh MediaPlayer per play: playing again stops and replaces the
    // previous sound.
    releasePlayer()
    
    val audioAttributes = toAudioAttributes(request.usage)
    // Assigned before setup so that releasePlayer() in the catch block releases this player.
    val player = createMediaPlayer().also { mediaPlayer = it }
    try {
      player.setAudioAttributes(audioAttributes)
      source.setDataSource(player, context)
      player.isLooping = request.looping
      player.setVolume(request.volume.toFloat(), request.volume.toFloat())
    } catch (error: Exception) {
      // I/O and permission failures while setting the data source are
      // reported as a missing source.
      releasePlayer()
      // Any other exception is rethrown unchanged.
      throw if (error is IOException || error is SecurityException) {
        PlaybackException("source-not-found", error.message)
      } else {
        error
      }
    } finally {
      // The source is no longer needed once the data source is set.
      source.close()
    }

    suspendCancellableCoroutine { continuation ->
        playerContinuation = continuation
        // Cancelling the caller releases the player; a later prepared or error callback cannot
        // fire on a released player.
        continuation.invokeOnCancellation { releasePlayer() }

        player.setOnPreparedListener {
          // Cleared before resume so a later releasePlayer() does not resume this continuation a
          // second time.
          playerContinuation = null
          // Focus is requested only once prepared, so a failed prepare never holds focus.
          audioFocus.requestFocus(request.usage, audioAttributes)
          it.start()
          isPlaying = true
          listener.sendState(PlaybackState.PLAYING)
          continuation.resume(Unit)
        }
        player.setOnCompletionListener {
          // sendStopped is false so the listener sees COMPLETED instead of STOPPED.
          releasePlayer(sendStopped = false)
          listener.sendState(PlaybackState.COMPLETED)
        }
        player.setOnErrorListener { _, what, extra ->
          val error = PlaybackException(
            code = extra.toErrorCode(),
            message = "MediaPlayer error ($what, $extra)",
          )

          // A play() still waiting for preparation fails with the error;
          // otherwise the error goes to the listener.
          val pendingContinuation = playerContinuation
          // Cleared first so releasePlayer() does not resume it silently; it must fail with the
          // error instead.
          playerContinuation = null

          releasePlayer(sendStopped = false)

          if (pendingContinuation != null) {
            pendingContinuation.resumeWithException(error)
          } else {
            listener.sendError(error)
          }
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          true
        }
        player.prepareAsync()
      }
  }
  
  /** Stops the currently playing sound. */
  override fun stop() {
    requestGeneration++
    releasePlayer()
  }

  /** Stops the player without sending a stopped state. */
  fun stopQuietly() {
    requestGeneration++
    releasePlayer(sendStopped = false)
  }
  
  /** Stops and releases the player, sending a stopped notification if needed. */
  private fun releasePlayer(sendStopped: Boolean = true) {
    playerContinuation?.let {
      // Complete without result: the pending play() was superseded or cancelled.
      playerContinuation = null
      it.resume(Unit)
    }
    // With no player there is nothing to release: no STOPPED is sent and focus is not abandoned.
    mediaPlayer?.let { player ->
      mediaPlayer = null
      player.release()
      audioFocus.abandon()
      // STOPPED is sent only if playback actually started, not for a player still preparing.
      if (isPlaying) {
        isPlaying = false
        if (sendStopped) listener.sendState(PlaybackState.STOPPED)
      }
    }
  }

  /** Resolves the request into a playback source. */
  private fun resolveSource(request: PlaybackRequest): MediaSource =
    when (request.source) {
      SourceType.SYSTEM -> {
        // A missing type or path throws IllegalArgumentException, not PlaybackException.
        val type = requireNotNull(request.ringtoneType)
        MediaSource.UriSource(getDefaultRingtoneUri(type))
      }
      // Asset lookup goes through the asset manager, not java.io.File.
      SourceType.ASSET -> createAssetSource(requireNotNull(request.path), request.packageName)
      SourceType.FILE -> {
        val file = File(requireNotNull(request.path))
        // A missing file also fails here, before any player is created.
        if (!file.canRead()) {
          throw PlaybackException("source-not-found", "Cannot read file ${file.path}")
        }
        MediaSource.FilePathSource(file.path)
      }
    }

  /**
   * Opens an asset through the Flutter asset manager, falling back to a
   * cached copy when the asset cannot be opened as a file descriptor.
   */
  private fun createAssetSource(assetPath: String, packageName: String?): MediaSource {
    val resolvedPath = if (packageName == null) {
      flutterAssets.getAssetFilePathByName(assetPath)
    } else {
      flutterAssets.getAssetFilePathByName(assetPath, packageName)
    }
    return try {
      // openFd throws FileNotFoundException for assets that cannot be opened as a descriptor.
      MediaSource.AssetFileDescriptorSource(context.assets.openFd(resolvedPath))
    } catch (_: FileNotFoundException) {
      MediaSource.FilePathSource(copyAssetToCache(resolvedPath).path)
    }
  }

  /**
   * Copies an asset to the cache directory and returns it.
   *
   * The copy is needed for assets that have no file descriptor, such as
   * compressed ones.
   */
  private fun copyAssetToCache(assetPath: String): File {
    val input = try {
      context.assets.open(assetPath)
    } catch (_: FileNotFoundException) {
      throw PlaybackException("source-not-found", "Asset not found: $assetPath")
    }
    return input.use {
      val cacheFile = File(
        context.cacheDir,
        "flutter_ringtone_player_plus/$assetPath",
      )
      // The cache path mirrors the asset path. Parent folders are created and any earlier copy is
      // overwritten.
      cacheFile.parentFile?.mkdirs()
      File.createTempFile("copy", null, cacheFile.parentFile)
        .apply { outputStream().use(it::copyTo) }.renameTo(cacheFile)
      cacheFile
    }
  }

  /** Returns the appropriate default ringtone Uri. */
  private fun getDefaultRingtoneUri(type: RingtoneType): Uri {
    val ringtoneType = when (type) {
      RingtoneType.ALARM -> RingtoneManager.TYPE_ALARM
      RingtoneType.NOTIFICATION -> RingtoneManager.TYPE_NOTIFICATION
      RingtoneType.RINGTONE -> RingtoneManager.TYPE_RINGTONE
    }
    // Returns the generic default URI, which follows the user's current setting, not the resolved
    // one.
    if (RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType) != null) {
      return RingtoneManager.getDefaultUri(ringtoneType)
    }
    // Some devices report no default for a type: fall back to any installed
    // ringtone.
    return RingtoneManager.getValidRingtoneUri(context)
      ?: throw PlaybackException(
        "source-not-found",
        "No ${type.name.lowercase()} sound is available on this device",
      )
  }

  companion object {
    /**
     * Maps a plugin [AudioUsage] onto Android [AudioAttributes].
     *
     * [AudioUsage.MEDIA] uses media usage with music content; the remaining
     * usages use sonification content.
     */
    private fun toAudioAttributes(usage: AudioUsage): AudioAttributes {
      val audioUsage = when (usage) {
        AudioUsage.MEDIA -> AudioAttributes.USAGE_MEDIA
        AudioUsage.ALARM -> AudioAttributes.USAGE_ALARM
        AudioUsage.NOTIFICATION -> AudioAttributes.USAGE_NOTIFICATION
        AudioUsage.RINGTONE -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
      }
      val contentType = when (usage) {
        AudioUsage.MEDIA -> AudioAttributes.CONTENT_TYPE_MUSIC
        else -> AudioAttributes.CONTENT_TYPE_SONIFICATION
      }
      return AudioAttributes.Builder()
        .setUsage(audioUsage)
        .setContentType(contentType)
        .build()
    }

    /** Maps MediaPlayer extra errors onto the plugin's error codes. */
    private fun Int.toErrorCode(): String = when (this) {
      MediaPlayer.MEDIA_ERROR_UNSUPPORTED, MediaPlayer.MEDIA_ERROR_MALFORMED ->
        "unsupported-format"
      MediaPlayer.MEDIA_ERROR_IO -> "source-not-found"
      else -> "playback-failed"
    }
  }

  /**
   * Playback sources that set themselves as a MediaPlayer data source.
   */
  private sealed interface MediaSource {
    fun setDataSource(player: MediaPlayer, context: Context)

    /**
     * URI and path sources hold nothing open, so closing them does nothing.
     */
    fun close() {}

    class AssetFileDescriptorSource(
      private val descriptor: AssetFileDescriptor,
    ) : MediaSource {
      override fun setDataSource(player: MediaPlayer, context: Context) {
        player.setDataSource(descriptor)
      }

      override fun close() {
        descriptor.close()
      }
    }

    class UriSource(
      private val uri: Uri,
    ) : MediaSource {
      override fun setDataSource(player: MediaPlayer, context: Context) {
        player.setDataSource(context, uri)
      }
    }

    class FilePathSource(
      private val path: String,
    ) : MediaSource {
      override fun setDataSource(player: MediaPlayer, context: Context) {
        player.setDataSource(path)
      }
    }
  }
}
