package androidx.lifecycle;

/** Stand-in for the geolocator plugin's holder, as the shrinker merged it: g holds the pending Result. */
public final class z_2 {
    public Object g;

    public z_2(Object g) {
        this.g = g;
    }
}
