/*
 * Hosts Flutter on the trial-book explore route and wires the Dart side to native handlers.
 * configureFlutterEngine registers plugins, then binds NativeDelegatorApi and NativeScreenApi to
 * the engine's binary messenger. A Dart close call then finishes this activity, and getIntent
 * builds the intent that launches it.
 */
package jp.galnorex.externalcomponents

import android.content.Context
import android.content.Intent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

import jp.galnorex.externalcomponents.pigeon.NativeDelegatorApi
import jp.galnorex.externalcomponents.pigeon.NativeScreenApi

class TrialBookExploreActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        NativeDelegatorApi.setUp(flutterEngine.dartExecutor.binaryMessenger, DefaultNativeDelegatorApi(this))
        NativeScreenApi.setUp(flutterEngine.dartExecutor.binaryMessenger, object : NativeScreenApi {
            override fun close() {
                // Ending the activity is the only native effect of close.
                finish()
            }
        })
    }

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, TrialBookExploreActivity::class.java).apply {
                // FlutterActivity reads the "route" extra as its initial Dart route.
                putExtra("route", "/trial_books/explore")
            }
        }
    }
}
