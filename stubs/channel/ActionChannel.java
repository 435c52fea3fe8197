package channel;

import java.util.ArrayList;
import java.util.List;

import plugin.Result;

/**
 * Stand-in for the Flutter method channel and the Dart side behind it (the Dart UI is absent).
 * The app calls invokeMethod to reach Dart; each such call is kept in toDart for the Dart side to
 * read. The Dart side calls the app through call, which hands the call to the registered handler.
 */
public final class ActionChannel {
    public final String name;
    public final List<MethodCall> toDart = new ArrayList<>();
    private MethodCallHandler handler;

    public ActionChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** App to Dart. The Dart side answers nothing back, so the callback is never called. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        synchronized (toDart) {
            toDart.add(new MethodCall(method, arguments));
        }
    }

    /** Dart to app: without a handler the call is not implemented, as on a channel nobody serves. */
    public void call(String method, Object arguments, Result result) {
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** The calls that reached Dart since the last take, oldest first. */
    public List<MethodCall> takeToDart() {
        synchronized (toDart) {
            List<MethodCall> taken = new ArrayList<>(toDart);
            toDart.clear();
            return taken;
        }
    }
}
