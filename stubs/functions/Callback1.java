package functions;

/** Stand-in for the Kotlin standard library's Function1. */
public interface Callback1 {
    Object invoke(Object value);
}
