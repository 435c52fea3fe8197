package transport;

import java.util.ArrayList;
import java.util.List;

import runtime.TransportContext;

/**
 * Stand-in for two data-transport classes the shrinker merged: the CCT HTTP request (url, apiKey,
 * requestBody) and the work scheduler (schedule), which keeps each upload it is asked to run.
 */
public final class TransportHolder {
    public final Object url;
    public final Object apiKey;
    public final Object requestBody;
    public final List<Object[]> scheduled = new ArrayList<>();

    public TransportHolder(Object url, Object apiKey, Object requestBody) {
        this.url = url;
        this.apiKey = apiKey;
        this.requestBody = requestBody;
    }

    /** Plans an upload for the context; a forced one replaces any already planned for it. */
    public synchronized void schedule(TransportContext context, int attemptNumber, boolean force) {
        for (Object[] entry : scheduled) {
            if (entry[0].equals(context)) {
                if (!force) return;
                scheduled.remove(entry);
                break;
            }
        }
        scheduled.add(new Object[]{context, attemptNumber});
    }
}
