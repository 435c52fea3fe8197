package keyevent;

/** Stand-in for the Flutter key-event channel's response handler: told whether Dart handled a key. */
public interface EventResponseHandler {
    void onFrameworkResponse(boolean handled);
}
