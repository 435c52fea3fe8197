package scheduling;

import persistence.EventStore;

/** Stand-in for data transport's Uploader: metricsStore is the store its client metrics live in. */
public final class Uploader {
    public final EventStore metricsStore;

    public Uploader(EventStore metricsStore) {
        this.metricsStore = metricsStore;
    }
}
