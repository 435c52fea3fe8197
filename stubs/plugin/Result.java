package plugin;

/** Stand-in for the Flutter method-call result: the one reply a Dart call gets. */
public interface Result {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
