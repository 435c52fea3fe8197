package connection;

import java.io.IOException;

import http2.StreamErrorCode;
import http2.StreamResetError;
import http2.ShutdownError;

/** Stand-in for OkHttp's ExchangeFinder: counts the failures that are neither a refused stream nor a shutdown. */
public final class RouteFinder {
    public int otherFailureCount;

    public void trackFailure(IOException e) {
        boolean refused = e instanceof StreamResetError && ((StreamResetError) e).errorCode == StreamErrorCode.REFUSED_STREAM;
        if (!refused && !(e instanceof ShutdownError)) otherFailureCount++;
    }
}
