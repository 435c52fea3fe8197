package androidx.lifecycle;

/** Stand-in for AndroidX LifecycleOwner, as the loader manager names its owner. */
public interface o_2 {
}
