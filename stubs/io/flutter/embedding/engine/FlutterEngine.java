// Stand-in for Flutter's engine (a host program, not served by any registry): it only carries the
// DartExecutor through which the plug-in and the host example exchange channel calls in-process.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context, unlike Flutter's constructor, which uses it to load and start the
     * native engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
