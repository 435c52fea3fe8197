package connection;

import java.util.Set;

/** Stand-in for OkHttp's RealCall: client is the client's route database, the routes that failed. */
public final class ActiveCall {
    public final Set<Object> client;
    public volatile boolean canceled;

    public ActiveCall(Set<Object> client) {
        this.client = client;
    }
}
