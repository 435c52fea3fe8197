package guard;

/** Stand-in for data transport's SynchronizationGuard.CriticalSection: work run under the store's guard. */
public interface CriticalSection {
    Object execute();
}
