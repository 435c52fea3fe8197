package http2;

import java.io.IOException;

/** Stand-in for OkHttp's ConnectionShutdownException: the HTTP/2 connection was shut down. */
public final class ShutdownError extends IOException {
}
