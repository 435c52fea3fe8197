package app.mesh;

import java.util.function.Consumer;

/**
 * The cast throws ClassCastException for a non-Integer; null passes.
 */
public final class IntegerConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        // The value is only type-checked, then ignored.
        Integer value = (Integer) obj;
    }
}
