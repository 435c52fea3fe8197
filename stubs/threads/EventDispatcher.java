package threads;

/** Stand-in for the Kotlin standard library's thread(name, block): starts a named thread. */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static Thread runNamed(String name, Runnable block) {
        Thread thread = new Thread(block, name);
        thread.start();
        return thread;
    }
}
