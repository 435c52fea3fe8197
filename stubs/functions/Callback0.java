package functions;

/** Stand-in for the Kotlin standard library's Function0. */
public interface Callback0 {
    Object invoke();
}
