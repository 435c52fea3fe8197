package channel;

import plugin.Result;

/** Stand-in for the Flutter method-call handler that a channel hands each Dart call to. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
}
