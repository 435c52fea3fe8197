package background;

/** Stand-in for data transport's WorkInitializer: the event store and the work scheduler. */
public final class WorkInitializer {
    public final Object store;
    public final Object scheduler;

    public WorkInitializer(Object store, Object scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
