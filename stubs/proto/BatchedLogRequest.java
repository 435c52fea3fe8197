package proto;

import java.util.List;

/** Stand-in for data transport's BatchedLogRequest: the log requests sent in one upload. */
public final class BatchedLogRequest {
    public final List<Object> logRequests;

    public BatchedLogRequest(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}
