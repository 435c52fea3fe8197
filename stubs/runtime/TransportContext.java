package runtime;

import java.util.Objects;

/** Stand-in for data transport's TransportContext: a backend and a priority. */
public final class TransportContext {
    public final String backendName;
    public final int priority;

    public TransportContext(String backendName, int priority) {
        this.backendName = backendName;
        this.priority = priority;
    }

    /**
     * Ignores the extras bytes the real class also compares.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TransportContext && ((TransportContext) other).backendName.equals(backendName)
                && ((TransportContext) other).priority == priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backendName, priority);
    }
}
