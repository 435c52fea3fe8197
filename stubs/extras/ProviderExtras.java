package extras;

import java.util.Collections;
import java.util.Map;

/** Stand-in for AndroidX CreationExtras: extra values for a view-model factory; EMPTY has none. */
public final class ProviderExtras {
    public static final ProviderExtras EMPTY = new ProviderExtras(Collections.emptyMap());

    public final Map<Object, Object> values;

    public ProviderExtras(Map<Object, Object> values) {
        this.values = values;
    }
}
