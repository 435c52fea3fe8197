package androidx.lifecycle;

/** Stand-in for AndroidX ViewModel: onCleared is called when its store is cleared. */
public abstract class ViewModel {
    protected void onCleared() {
    }
}
