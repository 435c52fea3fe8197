package tasks;

/** Stand-in for Play services' Task with its TaskCompletionSource side: completes once. */
public final class Task {
    private boolean complete;
    private Object result;
    private Exception exception;

    public Task() {
    }

    /** A task already complete: failed when exception is set, else successful with result. */
    public Task(Object result, Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
    }

    public synchronized boolean trySetResult(Object value) {
        if (complete) return false;
        complete = true;
        result = value;
        return true;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Object getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }
}
