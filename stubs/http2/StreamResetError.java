package http2;

import java.io.IOException;

/** Stand-in for OkHttp's StreamResetException: the peer reset the stream with errorCode. */
public final class StreamResetError extends IOException {
    public final StreamErrorCode errorCode;

    public StreamResetError(StreamErrorCode errorCode) {
        super("stream was reset: " + errorCode);
        this.errorCode = errorCode;
    }
}
