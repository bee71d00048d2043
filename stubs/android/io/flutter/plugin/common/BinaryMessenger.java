// Stand-in for Flutter's BinaryMessenger: joins the Android side's channels to a Dart side that the
// host plays. Messages stay Java objects (what Flutter's standard codec would hand over).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart end: what Android sends to Dart arrives here. */
    public interface Dart {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result result);

        void onEvent(String channel, String kind, Object value);
    }

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    Dart dart;

    public void setDart(Dart dart) {
        this.dart = dart;
    }

    /** Dart invokes a method on a channel. */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                // As Flutter does, a handler's exception reaches Dart as an "error" answer.
                result.error("error", e.getMessage(), null);
            }
        }
    }

    /** Dart listens to an event channel. */
    public void listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (dart != null) dart.onEvent(channel, "success", event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (dart != null) dart.onEvent(channel, "error", errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                if (dart != null) dart.onEvent(channel, "endOfStream", null);
            }
        });
    }
}
