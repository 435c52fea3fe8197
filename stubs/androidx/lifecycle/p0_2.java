package androidx.lifecycle;

/** Stand-in for AndroidX ViewModel: a() is onCleared, called when its store is cleared. */
public abstract class p0_2 {
    public void a() {
    }
}
