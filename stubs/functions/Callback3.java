package functions;

import java.io.Serializable;

/** Stand-in for the Kotlin standard library's Function3, as the mesh callback declares it. */
public interface Callback3 {
    Object invoke(Object first, Object second, Serializable third);
}
