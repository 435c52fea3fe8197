package extras;

/** Stand-in for AndroidX CreationExtras: extra values for a view-model factory; EMPTY has none. */
public final class ProviderExtras {
    public static final ProviderExtras EMPTY = new ProviderExtras();
}
