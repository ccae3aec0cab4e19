// Stand-in for the Flutter engine's embedding: the plugin types, with the members that are called.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)
  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  /**
   * Real bindings also carry the engine and the texture registry.
   */
  class FlutterPluginBinding(
    val applicationContext: Context,
    val binaryMessenger: BinaryMessenger,
    val flutterAssets: FlutterAssets,
  )

  interface FlutterAssets {
    fun getAssetFilePathByName(assetFileName: String): String
    fun getAssetFilePathByName(assetFileName: String, packageName: String): String
  }
}
