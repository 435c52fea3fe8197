package connection;

import java.io.IOException;
import java.util.Set;

/** Stand-in for OkHttp's RealConnection, with the counters an exchange updates on failure. */
public final class PooledConnection {
    public final Object route;
    public final Object http2Connection;
    public boolean noNewExchanges;
    public int routeFailureCount;
    public int successCount;
    public int refusedStreamCount;

    public PooledConnection(Object route, Object http2Connection) {
        this.route = route;
        this.http2Connection = http2Connection;
    }

    /** Records the route that failed to connect with the client, so later calls avoid it. */
    public static void connectFailed(Set<Object> client, Object failedRoute, IOException failure) {
        synchronized (client) {
            client.add(failedRoute);
        }
    }
}
