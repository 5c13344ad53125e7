// Stand-in for the Flutter embedding's FlutterEngine: no Dart VM runs here; the engine keeps its
// plugins and its DartExecutor, which plays the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
    var isDestroyed = false
        private set

    fun destroy() {
        plugins.removeAll()
        isDestroyed = true
    }
}
