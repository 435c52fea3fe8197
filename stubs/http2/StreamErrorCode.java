package http2;

/** Stand-in for OkHttp's HTTP/2 ErrorCode. */
public enum StreamErrorCode {
    PROTOCOL_ERROR, REFUSED_STREAM, CANCEL
}
