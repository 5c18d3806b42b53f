/*
 * Stand-in for the Flutter engine (a host engine is not rebuilt): it runs no Dart code and only
 * carries the DartExecutor stand-in whose messenger the native APIs are bound to.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
