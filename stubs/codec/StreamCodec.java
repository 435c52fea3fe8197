package codec;

import connection.PooledConnection;
import http.ResponseBuilder;

/** Stand-in for OkHttp's ExchangeCodec, handed in by the HTTP client (an HTTP/1 or HTTP/2 codec). */
public interface StreamCodec {
    PooledConnection connection();

    ResponseBuilder readResponseHeaders(boolean expectContinue);
}
