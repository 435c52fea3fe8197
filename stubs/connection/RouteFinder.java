package connection;

import java.io.IOException;

import http2.StreamErrorCode;
import http2.StreamResetError;
import http2.ShutdownError;

/** Stand-in for OkHttp's ExchangeFinder: counts failures by kind to decide on retries. */
public final class RouteFinder {
    public int refusedStreamCount;
    public int connectionShutdownCount;
    public int otherFailureCount;

    public void trackFailure(IOException e) {
        if (e instanceof StreamResetError && ((StreamResetError) e).errorCode == StreamErrorCode.REFUSED_STREAM) {
            refusedStreamCount++;
        } else if (e instanceof ShutdownError) {
            connectionShutdownCount++;
        } else {
            otherFailureCount++;
        }
    }
}
